/*
 * Holds one document attached to an event: its id, link, title, description and relator, plus
 * flags for download, presale, enable and two kinds of visibility. The only constructor assigns
 * every field, and the setters change them one at a time; the class holds no logic of its own.
 */
package com.elnemex.models;

public class Pdf {

    private int pdfId = -1;
    private boolean downloadPdf = false;
    private String linkPdf = null;
    private String title = null;
    private boolean presale = false;
    private boolean enable = false;
    private String description = null;
    private String relator = null;
    private boolean pdfVisibleAlsoWithoutCheckin = false;
    private boolean pdfVisibleBeforeStartingEvent = false;

    /**
     * The arguments come in a different order from the fields: the download flag first, then the
     * id and the link. pdf_enable fills enable.
     */
    public Pdf(boolean download, int pdf_id, String link, String title,boolean presale, boolean pdf_enable, String description,
               String relator, boolean pdfVisibleAlsoWithoutCheckin, boolean pdfVisibleBeforeStartingEvent){
        this.downloadPdf = download;
        this.pdfId = pdf_id;
        this.linkPdf = link;
        this.title = title;
        this.presale = presale;
        this.enable = pdf_enable;
        this.description = description;
        this.relator = relator;
        this.pdfVisibleAlsoWithoutCheckin = pdfVisibleAlsoWithoutCheckin;
        this.pdfVisibleBeforeStartingEvent = pdfVisibleBeforeStartingEvent;
    }

    public boolean isPresale() {
        return presale;
    }

    public void setPresale(boolean presale) {
        this.presale = presale;
    }

    public boolean isDownloadPdf() {
        return downloadPdf;
    }

    public void setDownloadPdf(boolean downloadPdf) {
        this.downloadPdf = downloadPdf;
    }

    public String getLinkPdf() {
        return linkPdf;
    }

    public void setLinkPdf(String linkPdf) {
        this.linkPdf = linkPdf;
    }

    public int getPdfId() {
        return pdfId;
    }

    public void setPdfId(int pdfId) {
        this.pdfId = pdfId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRelator() {
        return relator;
    }

    public void setRelator(String relator) {
        this.relator = relator;
    }

    /**
     * The two visibility flags are only stored here. Nothing in this class combines them with
     * check-in or start time.
     */
    public boolean ispdfVisibleAlsoWithoutCheckin() {
        return pdfVisibleAlsoWithoutCheckin;
    }

    public void setpdfVisibleAlsoWithoutCheckin(boolean pdfVisibleAlsoWithoutCheckin) {
        this.pdfVisibleAlsoWithoutCheckin = pdfVisibleAlsoWithoutCheckin;
    }

    public boolean isPdfVisibleBeforeStartingEvent() {
        return pdfVisibleBeforeStartingEvent;
    }

    public void setPdfVisibleBeforeStartingEvent(boolean pdfVisibleBeforeStartingEvent) {
        this.pdfVisibleBeforeStartingEvent = pdfVisibleBeforeStartingEvent;
    }
}
