package com.elnemex.models;

import java.io.Serializable;

/**
 * An event sponsor. Travels as the Serializable extra "sponsor". The field names are the JSON keys
 * of the event's "sponsors" items. Every getter gives "" in place of a missing value.
 */
public class Sponsor implements Serializable {

    private String name;
    private String link;
    /** HTML text. */
    private String descrizione;
    private String logo;
    /** Wide logo for the detail screen; "" when the sponsor has none. */
    private String logo_esteso;

    public Sponsor(String name, String link, String descrizione, String logo, String logoEsteso) {
        this.name = name;
        this.link = link;
        this.descrizione = descrizione;
        this.logo = logo;
        this.logo_esteso = logoEsteso;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getLink() {
        return link == null ? "" : link;
    }

    public String getDescrizione() {
        return descrizione == null ? "" : descrizione;
    }

    public String getLogo() {
        return logo == null ? "" : logo;
    }

    public String getLogoEsteso() {
        return logo_esteso == null ? "" : logo_esteso;
    }
}
