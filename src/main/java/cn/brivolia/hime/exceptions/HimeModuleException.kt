/*
 * Unchecked exception for module errors, carrying only a message.
 */
package cn.brivolia.hime.exceptions

class HimeModuleException(message: String) : RuntimeException(message)
