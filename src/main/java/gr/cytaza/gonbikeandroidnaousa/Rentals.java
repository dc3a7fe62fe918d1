/*
 * Holds one rental record as strings, with a getter for each field; nothing is parsed or checked.
 */
package gr.cytaza.gonbikeandroidnaousa;

public class Rentals {
    String biker_id;
    String start_date;
    String end_date;
    String start_station;
    String end_station;
    String duration;
    String cost;
    String rentalID;
    String bike_label;

    /**
     * Arguments are positional: rentalID and bike_label come after cost, so callers must pass them
     * in exactly this order.
     */
    public Rentals(String biker_id, String start_date, String end_date, String start_station, String end_station, String duration, String cost, String rentalID, String bike_label){
        this.biker_id = biker_id;
        this.start_date = start_date;
        this.end_date = end_date;
        this.start_station = start_station;
        this.end_station = end_station;
        this.duration = duration;
        this.cost = cost;
        this.rentalID = rentalID;
        this.bike_label = bike_label;
    }

    /**
     * The getters return the stored strings unchanged, including null if null was passed in.
     */
    public String getBikerID() { return biker_id; }
    public String getStartDate() { return start_date; }
    public String getEndDate() { return end_date; }
    public String getStartStation() { return start_station; }
    public String getEndStation() { return end_station; }
    public String getDuration() { return duration; }
    public String getCost() { return cost; }
    public String getRentalID() { return rentalID; }
    public String getBikeLabel() { return bike_label; }
}
