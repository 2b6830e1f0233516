package com.minolio.ecommerce.experiments

// Storage for variations
data class Variation(
    val name: String,
    val weight: Double
)
