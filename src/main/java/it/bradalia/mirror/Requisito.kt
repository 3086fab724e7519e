/*
 * Names the requirements that Requisiti.elenco pairs with a true-or-false state.
 */
package it.bradalia.mirror

/**
 * Requisiti.elenco may leave out the first entry and the last two.
 */
enum class Requisito { COLLEGAMENTO_MOTO, SCHERMO_SEMPRE_ACCESO, AVVISI, APP_SEMPRE_ATTIVA, MIRRORING_CON_ALTRE_APP, NOTIFICHE_MAPS_SPENTE }
