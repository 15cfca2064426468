/*
 * Adapts a string array to spinner rows. A row is inflated from item_spinner only when no recycled
 * view is passed in, and it shows the string at its position in song_name. Count, item and id all
 * come straight from the array, and the id is the position itself.
 */
package garrerel.findphonebyclap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MySpinnerAdapter extends BaseAdapter {
    Context context;
    public String[] Songs;

    /**
     * Held by this adapter alone, so a closed screen's context is not kept alive.
     */
    private LayoutInflater inflater = null;
    private TextView txtname;

    public MySpinnerAdapter(Context context, String[] Songs) {
        this.context = context;
        this.Songs = Songs;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return Songs.length;
    }

    public Object getItem(int position) {
        return Songs[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.item_spinner, null);

        // The lookup is repeated on every call, because a recycled row may come from any position.
        this.txtname = vi.findViewById(R.id.song_name);
        this.txtname.setText(this.Songs[position]);

        return vi;
    }
}
