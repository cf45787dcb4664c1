package com.norviza.myodecoder.core

/**
 * 三维点 / 向量
 */
data class Point(val x: Double, val y: Double, val z: Double)
