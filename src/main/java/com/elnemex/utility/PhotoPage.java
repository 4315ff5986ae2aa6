package com.elnemex.utility;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elnemex.components.TouchImageView;
import com.elnemex.pinevent.R;
import com.squareup.picasso.Picasso;

/**
 * Full-screen, zoomable view of one image. Extra "url": the image URL (a chat image). On
 * Lollipop and later the image is the shared element "transizione_icona" of the opening row.
 */
public class PhotoPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        TouchImageView image = new TouchImageView(this, null);
        image.setBackgroundColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            image.setTransitionName("transizione_icona");
        setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String url = getIntent().getStringExtra("url");
        Picasso.with(this)
                .load(url)
                .placeholder(R.drawable.placeholder_img)
                .error(R.drawable.placeholder_img)
                .into(image);
    }
}
