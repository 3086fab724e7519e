package it.bradalia.mirror

/** Un requisito e se, adesso, è a posto. */
data class StatoRequisito(val quale: Requisito, val aPosto: Boolean)
