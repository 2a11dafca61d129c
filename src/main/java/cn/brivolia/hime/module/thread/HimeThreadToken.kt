/*
 * Wraps a Java Thread so scripts can pass it around.
 */
package cn.brivolia.hime.module.thread

import cn.brivolia.hime.lexer.Tag
import cn.brivolia.hime.lexer.Token

class HimeThreadToken(val thread: Thread) : Token(Tag.THREAD)
