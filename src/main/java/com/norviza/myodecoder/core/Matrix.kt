/*
 * Holds a 3×3 matrix as three row points, multiplies it by a vector row by row and reduces it to
 * three Euler angles in radians; Quaternion.rotationMatrix builds these.
 */
package com.norviza.myodecoder.core

import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * 3*3 旋转矩阵
 */
data class Matrix(val a: Point, val b: Point, val c: Point) {
        operator fun times(v: Point): Point {
                val ax = a.x * v.x + a.y * v.y + a.z * v.z
                val ay = b.x * v.x + b.y * v.y + b.z * v.z
                val az = c.x * v.x + c.y * v.y + c.z * v.z
                return Point(ax, ay, az)
        }

        /**
         * 解算欧拉角
         */
        fun toAngles(): Point {
                // sy is the absolute cosine of the pitch angle; for example, the identity matrix
                // gives sy = 1 and angles (0, 0, 0).
                val sy = sqrt(a.x * a.x + b.x * b.x)
                val singular = sy < 1e-6

                val ax: Double
                val ay: Double
                val az: Double
                if (!singular) {
                        ax = atan2(c.y, c.z)
                        ay = atan2(-c.x, sy)
                        az = atan2(b.x, a.x)
                } else {
                        // Near ±90° pitch, roll and yaw cannot be told apart, so yaw is fixed at 0
                        // and roll is read from the second row instead.
                        ax = atan2(-b.z, b.y)
                        ay = atan2(-c.x, sy)
                        az = 0.0
                }
                return Point(ax,ay,az)
        }
}
