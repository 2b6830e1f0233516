package com.minolio.ecommerce.experiments

// Storage for experiments

data class Experiment(
    val name: String,
    val startDate: Long,
    val endDate: Long,
    val variants: List<Variation>
)
