/*
 * Unchecked exception raised for malformed script lists.
 */
package cn.brivolia.hime.exceptions

class HimeParserException(message: String) : RuntimeException(message)
