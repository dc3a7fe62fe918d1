/*
 * Holds one project as seven text values read from an entry of the server's projects object. The
 * constructor sets them once and the getters only return them, with colour and coordinates kept as
 * unparsed strings.
 */
package gr.cytaza.gonbikeandroidnaousa;

public class Projects {
    String id;
    String label;
    String logo;
    String invoice_logo;
    String color;
    String lat;
    String lng;

    public Projects(String id, String label, String logo, String invoice_logo, String color, String lat, String lng) {
        this.id = id;
        this.label = label;
        this.logo = logo;
        this.invoice_logo = invoice_logo;
        this.color = color;
        this.lat = lat;
        this.lng = lng;
    }

    public String getProjectID() {
        return id;
    }

    public String getProjectLabel() {
        return label;
    }

    public String getProjectLogo() {
        return logo;
    }

    public String getProjectInvoiceLogo() {
        return invoice_logo;
    }

    public String getProjectColor() {
        return color;
    }

    public String getProjectLat() {
        return lat;
    }

    public String getProjectLng() {
        return lng;
    }

}
