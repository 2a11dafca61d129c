/*
 * Runs the interpreter end to end: each test runs a short script and compares what it prints, or
 * the exception it raises, with an expected value. Two tests run a file from a temporary directory
 * and check the exit code and output, one of them with standard input. Together they fix number
 * formatting, scoping, list results, parser messages and module loading.
 */
package cn.brivolia.hime

import cn.brivolia.hime.exceptions.HimeParserException
import cn.brivolia.hime.exceptions.HimeRuntimeException
import cn.brivolia.hime.lexer.Num
import cn.brivolia.hime.lexer.Real
import cn.brivolia.hime.lexer.Token

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import java.io.File
import java.math.BigDecimal

class HimeTest {

    @Test
    fun runsAScriptFileFromTheCommandLineReadingStdin(@TempDir dir: File) {
        File(dir, "greet.hime").writeText(
            """
            (def name (read-line))
            (def n (read-num))
            (println "hi " name ", next is " (+ n 1))
            """.trimIndent()
        )
        // The pair is exit code and output; stdin gives "Tom" to read-line and 3 to read-num, so n
        // + 1 prints 4.
        assertEquals(0 to "hi Tom, next is 4\n", runStart(dir, "greet.hime", "Tom\n3\n"))
    }

    @Test
    fun arithmeticKeepsNumAndReal() {
        // Integer operands keep a Num and any Real makes the result Real: 5 - 1.5 is 3.5, 6 / 3 is
        // 2, 1 / 3 prints 0.3333333334, and 0.1 + 0.2 is exactly 0.3.
        assertEquals(
            "3 3.5 6 2 0.3333333334 0.3 -1\n",
            runHime("(println (+ 1 2) \" \" (- 5 1.5) \" \" (* 2 3) \" \" (/ 6 3) \" \" (/ 1 3) \" \" (+ 0.1 0.2) \" \" (- 2 3))")
        )
    }

    @Test
    fun defDefinesVariablesAndRecursiveFunctions() {
        // fact calls itself by name inside its body; 10 factorial is 3628800.
        assertEquals(
            "3628800\n",
            runHime("(def x 10) (def (fact n) (if (<= n 1) 1 (* n (fact (- n 1))))) (println (fact x))")
        )
    }

    @Test
    fun lambdaIsBoundOrCalledAtOnce() {
        // (f 4) doubles to 8, and the lambda heading its own list adds one to 3, giving 4.
        assertEquals("8 4\n", runHime("(def f (lambda (x) (* x 2))) (println (f 4) \" \" ((lambda (x) (+ x 1)) 3))"))
    }

    @Test
    fun controlFlow() {
        // The loop runs three times, leaving i at 3 and seen "123"; an if with a false test and no
        // else gives nil, and begin yields its last value.
        assertEquals(
            "yes nil three 123 c\n",
            runHime(
                """
                (def i 0)
                (def seen "")
                (while (< i 3) (set! i (+ i 1)) (set! seen (concat seen i)))
                (println (if (> 2 1) "yes" "no") " " (if (< 2 1) "yes") " "
                  (cond ((= i 1) "one") ((= i 3) "three") (else "other")) " " seen " " (begin "a" "b" "c"))
                """
            )
        )
    }

    @Test
    fun listFunctions() {
        // Indexes start at 0, cons of two atoms gives a two-element list, set returns a changed
        // list while l still prints [1, 2, 3] afterwards, and range includes its end.
        assertEquals(
            "[1, 2, 3] 1 [2, 3] 3 2 [1, 2] [1, 2, 3, 4] [9, 2, 3] [0, 1, 2] [1, 2, 3] [1, 4, 7, 10]\n",
            runHime(
                """
                (def l (list 1 2 3))
                (println l " " (car l) " " (cdr l) " " (len l) " " (get l 1) " " (cons 1 2) " "
                  (append (list 1 2) 3 (list 4)) " " (set l 0 9) " " (add (list 1 2) 0 0) " " l " " (range 1 10 3))
                """
            )
        )
    }

    @Test
    fun conversionsAndLogic() {
        // concat turns numbers into text, and = compares Num with Real by value.
        assertEquals(
            "ab1 13 1.5 12 false true false true true\n",
            runHime(
                "(println (concat \"a\" \"b\" 1) \" \" (+ (to-num \"12\") 1) \" \" (to-real \"1.5\") \" \" (to-string 12) \" \" " +
                    "(and true false) \" \" (or false true) \" \" (not true) \" \" (!= 1 2) \" \" (= 1 1.0))"
            )
        )
        // Numbers that are equal hash alike too.
        assertEquals(hashSetOf<Token>(Num.toNum(1), Real(BigDecimal("2.5"))), hashSetOf<Token>(Real(BigDecimal("1.0")), Real(BigDecimal("2.50"))))
    }

    @Test
    fun evalRunsAString() {
        // eval parses and runs its string, giving the value of the expression inside.
        assertEquals("3\n", runHime("(println (eval \"(+ 1 2)\"))"))
        // A string of several lines, a blank one among them, is read line by line.
        assertEquals("123\n", runHime("(require \"hime.string\") (eval (string-format \"(print 1)%n(print 2)%n%n(println %d)\" 3))"))
    }

    @Test
    fun aNestedListWithoutAFunctionHeadGivesItsHead() {
        // (x 1) with x a variable gives x's value, 5, so the sum is 9; a list headed by a string
        // gives that string.
        assertEquals("9 [a, 2]\n", runHime("(def x 5) (println (+ (x 1) 4) \" \" (list (\"a\" 1) 2))"))
    }

    @Test
    fun errorRaisesHimeRuntimeException() {
        // The exception message is the string passed to error.
        assertEquals("boom", assertThrows<HimeRuntimeException> { runHime("(error \"boom\")") }.message)
    }

    @Test
    fun readFunctionsTakeTheContextReaderInTurn() {
        // All reads share one input: read-line takes a whole line, read takes one word, and the
        // later reads carry on across the line break.
        assertEquals(
            "first line|word|42|2.5|true\n",
            runHime(
                "(println (read-line) \"|\" (read) \"|\" (read-num) \"|\" (read-real) \"|\" (read-bool))",
                "first line\nword 42\n2.5 true\n"
            )
        )
    }

    @Test
    fun requireLoadsAModuleAndAFileFromTheWorkingDirectory(@TempDir dir: File) {
        File(dir, "lib").mkdir()
        // "lib.util" maps to lib/util.hime under the working directory, while "hime.string" names
        // a built-in module.
        File(dir, "lib/util.hime").writeText("(def greeting \"hello\")\n(def (twice x) (* 2 x))\n")
        File(dir, "main.hime").writeText(
            "(require \"lib.util\")\n(require \"hime.string\")\n(println greeting \" \" (twice 21) \" \" (string-index greeting \"l\"))\n"
        )
        // string-index gives the zero-based position of the first "l" in "hello", which is 2.
        assertEquals(0 to "hello 42 2\n", runStart(dir, "main.hime"))
    }

    @Test
    fun lexerReadsNumbersAndStrings() {
        // -3 and -1.5 lex as single numbers, and parentheses inside a string stay text.
        assertEquals("-3 3.25 2 -1.5 a (b) c\n", runHime("(println -3 \" \" 3.25 \" \" (- 0 -2) \" \" -1.5 \" \" \"a (b) c\")"))
        // A backslash escapes a quote or a backslash.
        assertEquals("say \"hi\" \\ ok\n", runHime("""(println "say \"hi\" \\ ok")"""))
        // A '-' that no digit follows is a name, as in (- 5 1).
        assertEquals("4\n", runHime("(println (- 5 1))"))
    }

    @Test
    fun parserRejectsBadLists() {
        // A list headed by a number is rejected.
        assertEquals("nonstandard word error", assertThrows<HimeParserException> { runHime("(1 2) (println 1)") }.message)
        // An extra closing parenthesis is a mismatch.
        assertEquals("separator mismatch error", assertThrows<HimeParserException> { runHime("(println 1)) (println 2)") }.message)
        // A bare word at top level also gives a mismatch.
        assertEquals("separator mismatch error", assertThrows<HimeParserException> { runHime("x (println 1)") }.message)
    }

    @Test
    fun scopes() {
        // A parameter stays inside its function; set! changes the binding outside.
        assertEquals("x 2\n", runHime("(def a 1) (def (f x) (set! a 2) x) (f 5) (println x \" \" a)"))
    }
}
