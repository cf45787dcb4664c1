/*
 * Quaternion arithmetic for orientation data: the Hamilton product combines rotations,
 * conjugate()/norm()² is the inverse, and rotationMatrix turns the result into a Matrix. That
 * matrix is only a pure rotation for a unit quaternion, so divide by norm() first; (1, 0, 0, 0)
 * gives the identity.
 */
package com.norviza.myodecoder.core

import kotlin.math.sqrt

/**
 * 四元数
 */
data class Quaternion(val w: Double, val i: Double, val j: Double, val k: Double) {
        fun norm() = sqrt(w * w + i * i + j * j + k * k)

        fun conjugate() = Quaternion(w, -i, -j, -k)

        operator fun div(v: Double) = Quaternion(w / v, i / v, j / v, k / v)

        /**
         * Hamilton product; it is not commutative, so p * q generally differs from q * p.
         */
        operator fun times(q: Quaternion) = Quaternion(
            w * q.w - i * q.i - j * q.j - k * q.k,
            w * q.i + i * q.w + j * q.k - k * q.j,
            w * q.j - i * q.k + j * q.w + k * q.i,
            w * q.k + i * q.j - j * q.i + k * q.w
        )

        operator fun times(v: Double) = Quaternion(w * v, i * v, j * v, k * v)

        operator fun plus(q: Quaternion) = Quaternion(w + q.w, i + q.i, j + q.j, k + q.k)

        /**
         *  生成旋转矩阵
         */
        fun rotationMatrix() =
            Matrix(
            Point(1 - 2 * (j * j + k * k), 2 * (i * j - w * k), 2 * (i * k + w * j)),
            Point(2 * (i * j + w * k), 1 - 2 * (i * i + k * k), 2 * (j * k - w * i)),
            Point(2 * (i * k - w * j), 2 * (w * i + k * j), 1 - 2 * (i * i + j * j))
        )

        /**
         * Prints three decimals per part, tab-separated, formatted in the default locale.
         */
        override fun toString() = String.format("(%.3f,\t%.3f,\t%.3f,\t%.3f)", w, i, j, k)
}
