/*
 * Binds a list of news entries to rows of a RecyclerView, showing each entry's title as plain text
 * and its image with rounded corners. Tapping a row copies that entry's plain title, plain full
 * text and image URL into static PlayerConstants fields, then calls MainActivity.Open_Full_NEWS,
 * which reads those same fields to fill the full-news overlay. The fields must therefore be
 * written before that call. The ViewHolder looks up the row's views once, when the row is
 * inflated, and onBindViewHolder reuses them for whichever position the row shows next.
 */
package jaldarex.ukie;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class DevelopersAdapter_News extends RecyclerView.Adapter<DevelopersAdapter_News.ViewHolder> {

    public static final String KEY_NAME = "name";
    public static final String KEY_SURNAME = "surname";
    public static final String KEY_IMAGE = "img_url";
    public static final String KEY_JsonURL = "jsontrek_url";
    public static final String KEY_NameC = "namec_url";
    private String name;
    private String surname;
    private String clasif;
    private String artist_name_podkast;
    private String trek_name_podkast;
    /**
     * Static, so each new adapter replaces the list seen by every instance; getItemCount and
     * onBindViewHolder both read it.
     */
    private static List<DevelopersList_News> developersList_news;
    private Context context;

    public DevelopersAdapter_News(List<DevelopersList_News> developersList_news, Context context){
        super();
        this.developersList_news = developersList_news;
        this.context = context;
    }


    @Override
    public DevelopersAdapter_News.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to its parent itself.
        View v =  LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list, parent, false);
        return new DevelopersAdapter_News.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DevelopersList_News list = developersList_news.get(position);
        // fromHtml parses the rendered HTML and toString drops the styling, so tags vanish and
        // entities such as &amp; become plain characters. Both strings are final so the click
        // listener below can capture them.
        final String title = Html.fromHtml(list.getText_news()).toString();
        final String text_full =  Html.fromHtml(list.getFull_news()).toString();
        holder.Text.setText(title);

        // A new transformation with 5 dp corners, no border and no oval shape is built on every
        // bind.
        RoundedTransformationBuilder builder_image = new RoundedTransformationBuilder();
        builder_image.borderColor(Color.BLACK);
        builder_image.borderWidthDp(0);
        builder_image.cornerRadiusDp(5);
        builder_image.oval(false);
        Transformation transformation_image = builder_image.build();
        // A failed load shows the placeholder too. fit and centerCrop scale the image to the
        // ImageView's measured size.
        Picasso.with(MyAppContext.getAppContext()).load(list.getImg_url())
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .transform(transformation_image)
                .fit()
                .centerCrop()
                .into(holder.image_full);

        // The listener is replaced on each bind, so a recycled row always opens the entry it
        // currently shows.
        holder.linearLayout_artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerConstants.Text_full = text_full;
                PlayerConstants.Title_full = title;
                PlayerConstants.Image_url = list.getImg_url();
                MainActivity.Open_Full_NEWS();
            }
        });
    }

    @Override
    public int getItemCount() {
        return developersList_news.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView html_url_artist;
        public TextView Text;
        public ImageView image_full;
        public TextView Full_text;
        public RelativeLayout linearLayout_artist;

        public ViewHolder(View itemView) {

            super(itemView);
            // These ids come from the news_list layout inflated in onCreateViewHolder.
            Text=(TextView) itemView.findViewById(R.id.textView5);
            image_full=(ImageView) itemView.findViewById(R.id.imageView4);
            Full_text=(TextView) itemView.findViewById(R.id.full_t);
            linearLayout_artist = (RelativeLayout)itemView.findViewById(R.id.Rel_list);


        }
    }
}
