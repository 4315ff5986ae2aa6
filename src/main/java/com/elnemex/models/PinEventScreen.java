package com.elnemex.models;

/**
 * Screens of the app. PineventApplication.setCurrentScreen sends toString(), the constant's name,
 * as the analytics screen name.
 */
public enum PinEventScreen {
    START,
    LOGIN,
    CREATE_PROFILE,
    TUTORIAL,
    CHI_SIAMO,
    POWERED_BY,
    FILTERS,
    CONVERSATIONS,
    CHAT_MESSAGGI,
    NOTIFICATION,
    PROFILE,
    CHI_TI_HA_VISITATO,
    CONTATTI,
    SETTINGS,
    PROFILO_PARTECIPANTE,
    NEWSLETTER,
    SCHEDA_EVENTO,
    SCHEDA_EVENTO_GALLERIA,
    SCHEDA_EVENTO_LIVE_TWEET,
    SCHEDA_EVENTO_MULTI_PDF,
    SCHEDA_EVENTO_ORGANIZZATORE,
    SCHEDA_EVENTO_PARTECIPANTI,
    SCHEDA_EVENTO_RELATORI,
    SCHEDA_EVENTO_SPONSOR,
    ACQUISTA_ATTI,
    INSTANT_POOLING,
    GESTIONE_SLIDE,
    GESTIONE_SONDAGGIO
}
