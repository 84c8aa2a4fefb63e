/*
 * Builds the entries of a side menu and shows each as a title plus icon. The constructor turns the
 * fixed string and icon resource arrays into fragment tabs, holds back the last fixed entry as the
 * settings tab, appends any extra tabs from ClientVersionPreferences, and puts the settings tab at
 * the end. Each tab's index is then set to its list position, and the settings position is
 * published in the static indexSettings. getView prefers a tab's Base64 icon string and falls back
 * to its icon resource, or to transparent when neither yields an image.
 */
package lk.letsta.whitelabel.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.clientversion.ClientVersionPreferences;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.models.TabType;

public class MenuItemAdapter extends BaseAdapter {

    /**
     * Static and overwritten by every construction; it stays 0 until the first adapter is built.
     */
    public static int indexSettings = 0;

    private List<ClientVersionResponse.Settings.ExtraContent.Tab> items = new ArrayList<ClientVersionResponse.Settings.ExtraContent.Tab>();

    private Context context;

    public MenuItemAdapter(Context context) {
        this.context = context;
        String[] fixedItems = context.getResources().getStringArray(R.array.items);

        TypedArray icons = context.getResources().obtainTypedArray(R.array.items_icons);

        // The last fixed item is the settings tab, which always goes at the end of the menu
        ClientVersionResponse.Settings.ExtraContent.Tab settingsTab = null;
        // i indexes the titles and the icons array in parallel; with titles {A, B, C}, A and B are
        // added now and C is kept as the settings tab.
        int i = 0;
        for (String item : fixedItems) {
            // Tab is an inner class, so creating one needs an instance of each enclosing class;
            // the chain builds throwaway outer objects only for that.
            ClientVersionResponse.Settings.ExtraContent.Tab tab = new ClientVersionResponse().new Settings().new ExtraContent().new Tab();
            tab.setTitle(item);
            tab.setType(TabType.FRAGMENT);
            // Positions with no icon entry get the transparent colour resource.
            tab.setIconResource(icons.getResourceId(i,android.R.color.transparent));
            if(i<fixedItems.length-1) {
                items.add(tab);
            } else {
                settingsTab= tab;
            }
            i++;
        }
        // The TypedArray is recycled once all icon ids are read.
        icons.recycle();

        if(ClientVersionPreferences.getExtraContent().getTabs()!=null) {
            items.addAll(ClientVersionPreferences.getExtraContent().getTabs());
        }

        items.add(settingsTab);

        // Indices are rewritten so each tab's index equals its adapter position; with 3 fixed
        // items and 2 extra tabs, fixed get 0 and 1, extras 2 and 3, settings 4, and indexSettings
        // becomes 4.
        for(int x = 0; x < items.size(); x++ ) {
            items.get(x).setIndex(x);
        }

        indexSettings = settingsTab.getIndex();

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ClientVersionResponse.Settings.ExtraContent.Tab getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClientVersionResponse.Settings.ExtraContent.Tab tab = getItem(position);
        ViewHolder viewHolder;

        if(convertView==null) {
            viewHolder = new ViewHolder();

            // Rows are inflated without a parent, so the layout's root layout params are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.item_title);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(tab.getTitle());

        String icon = tab.getIcon();

        // The icon string is Base64-decoded from its first comma onward. An exception while
        // decoding or setting the bitmap falls back to a transparent icon.
        if(icon!=null) {
            try {
                byte[] decodedString = Base64.decode(icon.substring(icon.indexOf(",")), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                viewHolder.icon.setImageBitmap(decodedByte);
            } catch (Exception e) {
                viewHolder.icon.setImageResource(android.R.color.transparent);
            }

        } else if(tab.getIconResource()!=null) {
            viewHolder.icon.setImageResource(tab.getIconResource());
        } else {
            // Reset to transparent so a recycled row does not keep the previous tab's icon.
            viewHolder.icon.setImageResource(android.R.color.transparent);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView title;
        private ImageView icon;
    }
}
