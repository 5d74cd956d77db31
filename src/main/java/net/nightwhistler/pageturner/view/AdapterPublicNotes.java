/*
 * Binds a list of HighLight entries to rows built from the public_notes_list_item layout, showing
 * each entry's quoted text, its note and a shortened user name. A row click is forwarded to the
 * optional itemClicked listener with that row's HighLight. Count, item and id all come from the
 * list field, so the position passed to getView indexes that list directly.
 */
package net.nightwhistler.pageturner.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennodor.neyestan.white.R;
import com.soldaria.MainActivity;

import java.util.ArrayList;

import net.nightwhistler.pageturner.dto.HighLight;

import unnamed.ApiRequest;

public class AdapterPublicNotes extends ArrayAdapter<HighLight> {

    /**
     * Receives the HighLight of a tapped row. It is only called when itemClicked has been set.
     */
    public interface HighlightItemClicked{
        void  HighlighClicked(HighLight highLight);
    }
    public HighlightItemClicked itemClicked;
    public ArrayList<HighLight> list=new ArrayList<>();
    private Context context;
    private ApiRequest apiRequest;
    /**
     * The list given here is both handed to ArrayAdapter and kept in the field, so getCount and
     * getItem read this same list.
     */
    public AdapterPublicNotes(Context context , ArrayList<HighLight> list){
        super(context, R.layout.public_notes_list_item ,list);
        this.list=list;
        this.context=context;

    }
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public HighLight getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled row is reused as is. Only a missing one is inflated.
        if(view==null) {
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.public_notes_list_item, null, false);
        }
        // The listener is set again on every bind because a recycled view may now show a different
        // position. Keeping the old listener would report the wrong HighLight.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClicked!=null){
                    itemClicked.HighlighClicked(list.get(position));
                }
            }
        });
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        TextView username = (TextView) view.findViewById(R.id.username);
        // The highlighted text is wrapped in double quotes and drawn gray.
        title.setText("\""+list.get(position).getDisplayText()+"\"");
        title.setTextColor(context.getResources().getColor(R.color.gray));
        title.setTypeface(MainActivity.getDefaultTypeface(context));
        username.setTypeface(MainActivity.getDefaultTypeface(context));
        // Only the first four characters of the user name are shown, then "...". For example,
        // "reader99" becomes "read..." and "ab" becomes "ab...".
        username.setText(list.get(position).getUserName().substring(0 ,
                Math.min(list.get(position).getUserName().length() , 4)) + "...");
        subtitle.setText(list.get(position).getTextNote());
        subtitle.setTypeface(MainActivity.getDefaultTypeface(context));
        return view;
    }
}
