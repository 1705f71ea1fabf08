/*
 * Shows the gallery of the profile held in ProfileActivity.profile as a three-column grid of
 * images. showImages turns the "gallery" array into Gallery items for GalleryAdapter, which loads
 * each image through the shared image loader. Tapping an image opens UpdatesActivity on the status
 * page of that image's post.
 */
package com.callefen.my6love.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.android.volley.toolbox.NetworkImageView;
import com.callefen.my6love.My6love;
import com.callefen.my6love.ProfileActivity;
import com.callefen.my6love.R;
import com.callefen.my6love.UpdatesActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The grid is built in code rather than inflated, and it is returned as the fragment's
        // whole view.
        GridView grid = new GridView(getContext());
        grid.setNumColumns(3);
        grid.setOnItemClickListener(this);
        showImages(grid);
        return grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Gallery gallery = (Gallery) parent.getItemAtPosition(position);

        Intent intent = new Intent(getContext(), UpdatesActivity.class);
        // Example: post_id 42 opens ".../status/42", which UpdatesActivity loads as its status
        // update.
        intent.setData(Uri.parse("https://www.datingsite.example/status/" + gallery.id));
        startActivity(intent);
    }

    private void showImages(GridView grid){
        try {
            // getString gives the text "null" for a JSON null, so a profile without a gallery
            // leaves the grid with no adapter and no cells.
            if(!ProfileActivity.profile.getString("gallery").equals("null"))
                grid.setAdapter(new GalleryAdapter(getContext(), Gallery.fromJSON(ProfileActivity.profile.getJSONArray("gallery"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One gallery image: id is the post it belongs to and url is the full image address. A missing
     * "post_id" stops the constructor early, leaving id 0 and url null.
     */
    static class Gallery{
        public int id;
        public String url;

        Gallery(JSONObject object){
            try {
                id = object.getInt("post_id");
                url = "https://www.datingsite.example/files/images/" + object.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        static ArrayList<Gallery> fromJSON(JSONArray array){
            ArrayList<Gallery> arrayList = new ArrayList<>();
            // Entries that are not JSON objects are skipped with a stack trace.
            for(int i = 0; i < array.length(); ++i)
                try {
                    arrayList.add(new Gallery(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            return arrayList;
        }
    }

    static class GalleryAdapter extends ArrayAdapter<Gallery>{
        GalleryAdapter(Context context, ArrayList<Gallery> arrayList){
            super(context, 0, arrayList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Gallery gallery = getItem(position);

            // A cell is inflated only when none is offered for reuse; the image URL is set again
            // on every call.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_gallery, parent, false);
            }

            NetworkImageView imageView = convertView.findViewById(R.id.picture);
            imageView.setImageUrl(gallery.url, My6love.getImageLoader());

            return convertView;
        }
    }
}
