/*
 * Holds one station's id, label, available bike count and coordinates, all as strings, which
 * StationsActivity fills from the API response and StationsAdapter reads through the getters.
 */
package gr.cytaza.gonbikeandroidnaousa;

public class Stations {
    // Stations holds the data of a single station in the stations list
    String station_id;
    String station_label;
    String available_bikes;
    String lat;
    String lng;

    /**
     * Latitude and longitude stay strings; StationsAdapter copies them unchanged into preferences
     * when the station is tapped.
     */
    public Stations(String stationid, String stationlabel, String availablebikes, String lat, String lng) {
        this.station_id = stationid;
        this.station_label = stationlabel;
        this.available_bikes = availablebikes;
        this.lat = lat;
        this.lng = lng;
    }

    public String getStationID(){
        return station_id;
    }

    public String getStationLabel(){
        return station_label;
    }

    public String getStationAvailableBikes(){
        return available_bikes;
    }

    public String getStationLat() {
        return lat;
    }

    public String getStationLng() {
        return lng;
    }

}
