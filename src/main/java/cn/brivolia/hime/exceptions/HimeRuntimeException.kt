/*
 * Unchecked exception for runtime errors, such as the error function raises.
 */
package cn.brivolia.hime.exceptions

class HimeRuntimeException(message: String) : RuntimeException(message)
