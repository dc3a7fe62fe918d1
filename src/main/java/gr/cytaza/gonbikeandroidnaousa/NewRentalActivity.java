/*
 * Screen for starting a rental from a typed bike number: the button's handler reads the field,
 * rejects a blank entry with an alert, and otherwise passes the number to findBike under the key
 * "label".
 */
package gr.cytaza.gonbikeandroidnaousa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * New rental by the bike's number, typed in.
 */
public class NewRentalActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View view = inflater.inflate(R.layout.activity_newrental, container, false);

        final EditText input_bike_number = view.findViewById(R.id.input_bike_number);
        view.findViewById(R.id.btn_find_bike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that an entry of only spaces counts as empty and stray spaces never
                // reach the lookup.
                String number = input_bike_number.getText().toString().trim();
                if (number.isEmpty()) {
                    alert(R.string.code_bike_find_failure, R.string.code_type_bike_number);
                } else {
                    findBike("label", number);
                }
            }
        });

        return view;
    }
}
