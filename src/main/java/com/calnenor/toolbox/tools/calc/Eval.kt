/*
 * Evaluates an arithmetic expression by recursive descent over src. i is the read position shared
 * by every method, and each method advances it. Precedence runs from expr (+ and −) through term
 * (*, / and %), then unary signs and power, down to atom, which reads numbers, constants,
 * parentheses and named functions. Call of once per instance: it parses the whole string and fails
 * if anything remains unread.
 */
package com.calnenor.toolbox.tools.calc

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 递归下降表达式求值。
 * 关键特性：字母开头的连续 token 一律当「名字」看 —— 先试数字，不是数字就查函数表，
 * 查不到说「认不出」，**不会**把不认识的函数名悄悄当成 0 乘进去。
 */
internal class Eval(private val src: String) {
    /**
     * Every parsing method reads from and advances this single index, so an instance evaluates one
     * pass only.
     */
    private var i = 0

    fun of(): Double {
        val v = expr(); skip()
        // Rejects anything left over after a complete expression, for example the second number in
        // 2 3.
        if (i < src.length) throw IllegalArgumentException("第 ${i + 1} 个字符之后看不懂")
        return v
    }

    /**
     * Only the ASCII space is skipped. Any other whitespace ends a token or the expression.
     */
    private fun skip() { while (i < src.length && src[i] == ' ') i++ }

    private fun expr(): Double {
        var v = term()
        // Addition and subtraction associate left to right, so 8 − 3 − 2 = 3.
        while (true) { skip(); when (src.getOrNull(i)) {
            '+' -> { i++; v += term() }
            '-' -> { i++; v -= term() }
            else -> return v
        } }
    }

    private fun term(): Double {
        var v = unary()
        // Division and remainder throw on a zero divisor, so NaN and Infinity never come from
        // them.
        while (true) { skip(); when (src.getOrNull(i)) {
            '*', '×' -> { i++; v *= unary() }
            '/', '÷' -> { i++; val d = unary(); if (d == 0.0) throw IllegalArgumentException("除以零"); v /= d }
            '%' -> { i++; val d = unary(); if (d == 0.0) throw IllegalArgumentException("除以零"); v %= d }
            else -> return v
        } }
    }

    private fun unary(): Double {
        skip()
        // A sign applies to the whole power, so −2^2 = −4.
        return when (src.getOrNull(i)) {
            '-' -> { i++; -unary() }
            '+' -> { i++; unary() }
            else -> power()
        }
    }

    private fun power(): Double {
        val b = atom(); skip()
        // The exponent is parsed through unary, which makes ^ right-associative: 2^3^2 = 2^9 =
        // 512.
        if (src.getOrNull(i) == '^') { i++; return b.pow(unary()) }
        return b
    }

    private fun atom(): Double { skip(); val start = i
        if (src.getOrNull(i) == '(') { i++; val v = expr(); skip()
            if (src.getOrNull(i) != ')') throw IllegalArgumentException("缺右括号")
            i++; return v
        }
        // A token is any run of letters, digits and dots, so 2pi forms a single token that is not
        // recognised. There is no implicit multiplication.
        while (i < src.length && (src[i].isLetter() || src[i].isDigit() || src[i] == '.')) i++
        val tok = src.substring(start, i)
        if (tok.isEmpty()) throw IllegalArgumentException("第 ${i + 1} 个字符处缺操作数")
        tok.toDoubleOrNull()?.let { return it }   // 数字放行（含科学计数如 1e3）
        // Trigonometric functions take degrees, log is base 10 and round rounds half up to an Int.
        return when (tok.lowercase()) {
            "pi" -> PI; "e" -> E
            "sqrt" -> sqrt(arg())
            "abs" -> kotlin.math.abs(arg())
            "sin" -> sin(arg() * PI / 180)
            "cos" -> cos(arg() * PI / 180)
            "tan" -> tan(arg() * PI / 180)
            "log" -> ln(arg()) / ln(10.0)
            "ln" -> ln(arg())
            "floor" -> floor(arg())
            "ceil" -> ceil(arg())
            "round" -> arg().roundToInt().toDouble()
            else -> throw IllegalStateException("认不出「$tok」")
        }
    }

    private fun arg(): Double { skip()
        // Every function name must be followed by a parenthesised expression, so sqrt 16 is
        // rejected.
        if (src.getOrNull(i) != '(') throw IllegalArgumentException("函数后面要跟括号，如 sqrt(16)")
        i++; val v = expr(); skip()
        if (src.getOrNull(i) != ')') throw IllegalArgumentException("函数括号没闭合")
        i++; return v
    }
}
