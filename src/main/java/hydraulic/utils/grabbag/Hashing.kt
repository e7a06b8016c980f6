package hydraulic.utils.grabbag

/**
 * Hashes an object to an HSL colour. H is the hash modulo 359, while S and L are picked from
 * [slOptions] using further divisions of the hash.
 */
fun hashToHSLColor(obj: Any, slOptions: FloatArray = floatArrayOf(0.25f, 0.5f, 0.75f)): Triple<Int, Float, Float> {
    // Ints get an extra mixing step because an Int's hashCode is the value itself, so nearby
    // numbers would give nearby hues.
    val i = if (obj is Int) fastSmallIntegerHash(obj) else obj.hashCode()
    // Hue is in 0..358 and mod keeps it non-negative for negative hashes; with three options the
    // saturation uses (i/360) mod 3 and the lightness (i/1080) mod 3.
    return Triple(i.mod(359), slOptions[(i / 360).mod(slOptions.size)], slOptions[(i / 360 / slOptions.size).mod(slOptions.size)])
}

/**
 * Xor-shift and multiply rounds spread each input bit over the whole result; zero maps to zero.
 */
fun fastSmallIntegerHash(x: Int): Int {
    var h = x
    h = ((h shr 16) xor h) * 0x45d9f3b
    h = ((h shr 16) xor h) * 0x45d9f3b
    h = (h shr 16) xor h
    return h
}
