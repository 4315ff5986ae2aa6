/*
 * Renders chat messages from the session-wide listaMessaggi list, which backs the ArrayAdapter and
 * is also read directly by position in riempiView. Each row is either a text bubble or an image
 * bubble. A row is aligned right with cloudMine when isMine is set and left with cloudOthers
 * otherwise, and it uses a grey balloon when special. getView inflates a row and caches its child
 * views in a ViewHolder once, then riempiView resets text, visibility, background, padding and
 * alignment on every bind, so recycled rows carry nothing over. Tapping an image opens PhotoPage,
 * with a shared-element transition on Lollipop and newer.
 */
package com.elnemex.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnemex.models.PinEventMessage;
import com.elnemex.pinevent.PineventApplication;
import com.elnemex.pinevent.R;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PhotoPage;
import com.elnemex.utility.Utils;

public class MessageListViewAdapter extends ArrayAdapter<PinEventMessage> {

    /**
     * Compared with getType(); any type other than MSG_IMG is rendered as text.
     */
    public static final int MSG_TXT = 0;
    public static final int MSG_IMG = 1;
    /**
     * Balloon for the user's own messages; cloudOthers is used for everyone else's.
     */
    public static int cloudMine = R.drawable.balloon_green;
    /**
     * Static and not final, so reassigning either balloon affects every instance of this adapter.
     */
    public static int cloudOthers = R.drawable.balloon_blue;
    Activity context;
    Activity activity;

    public MessageListViewAdapter(Activity activity, int viewRes) {

        // riempiView reads the same session list by position, so the adapter's count and that list
        // must stay in step.
        super(activity, viewRes,
                PineventApplication.getInstance().getSession().listaMessaggi);
        this.activity = activity;
        this.context = activity;

    }

    /**
     * Holds the row's child views so findViewById runs only once per inflated row.
     */
    class ViewHolder {
        TextView row1;
        TextView date;
        TextView hour;
        ImageView msg_img;
        RelativeLayout layout_msg_img;
        Activity activity;
        Context context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        View rowView = convertView;

        if (rowView == null) {
            viewHolder = new ViewHolder();

            PLog.d(context, "rowView=null");

            // carica la view dal layout xml
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.message_list_item, null);
            // cache delle view da riempire
            viewHolder.row1 = (TextView) rowView.findViewById(R.id.msg_row1);
            viewHolder.date = (TextView) rowView.findViewById(R.id.msg_date);
            viewHolder.hour = (TextView) rowView.findViewById(R.id.msg_hour);
            viewHolder.msg_img = (ImageView) rowView.findViewById(R.id.msg_img);
            viewHolder.layout_msg_img = (RelativeLayout) rowView.findViewById(R.id.layout_msg_img);
            rowView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Runs for both new and recycled rows, so every visible property is set again here.
        riempiView(viewHolder, position);

        return rowView;
    }

    public void riempiView(ViewHolder viewHolder, int position) {

        PinEventMessage m = PineventApplication.getInstance().getSession().listaMessaggi
                .get(position);

        PLog.d("bind message");

        if (m != null) {

            String datePreviousMessage = null;

            if (position > 0) {
                PinEventMessage msg = PineventApplication.getInstance().getSession().listaMessaggi
                        .get(position - 1);
                // Timestamps are treated as seconds and multiplied by 1000L, which makes the
                // product long before it overflows. The label is built with the same arguments as
                // the current message's, so the two strings can be compared.
                datePreviousMessage = DateUtils.getRelativeTimeSpanString(msg.timestamp * 1000L, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, 0).toString();
            }

            if (m.getType() == MSG_IMG) {

                if (m.message != null) {

                    Utils.setSmallRemoteImagePic(viewHolder.msg_img, m.message, R.drawable.placeholder_img, context);

                }
                // The transition name is set at bind time, and setClick sets it again at click
                // time.
                setTransition(viewHolder);

                viewHolder.row1.setVisibility(View.GONE);

                viewHolder.layout_msg_img.setVisibility(View.VISIBLE);

                // The listener is replaced on every bind so a recycled row opens its own URL,
                // which is the message text.
                setClick(m.message, viewHolder);

            } else {

                viewHolder.row1.setText(m.message);
                viewHolder.layout_msg_img.setVisibility(View.GONE);

                viewHolder.row1.setVisibility(View.VISIBLE);
            }

            if (m != null) {

                String dateCurrentMessage = DateUtils.getRelativeTimeSpanString(m.timestamp * 1000L, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, 0).toString();

                // Mostra la data solo se sono presenti messaggi di giorni diversi
                if (datePreviousMessage != null && datePreviousMessage
                        .equals(dateCurrentMessage)) {
                    viewHolder.date.setText("");
                } else {
                    viewHolder.date.setText(dateCurrentMessage.toUpperCase());
                }

                // A zero timestamp shows "..." instead of an HH:mm time.
                if (m.timestamp != 0) {
                    viewHolder.hour.setText(Utils.getDate(m.timestamp * 1000L, "HH:mm"));
                } else {
                    viewHolder.hour.setText("...");

                }

                PLog.d("timestamp:   " + m.timestamp);
                PLog.d("getRelativeTimeSpanString: " + DateUtils.getRelativeTimeSpanString(m.timestamp * 1000L));
            }

            // These are the views' own LayoutParams objects, changed in place below. Only the
            // hour's params are re-applied with setLayoutParams.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.hour
                    .getLayoutParams();

            RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) viewHolder.row1
                    .getLayoutParams();

            RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams) viewHolder.layout_msg_img
                    .getLayoutParams();

            if (m.isMine) {

                viewHolder.row1.setGravity(Gravity.RIGHT);
                if (m.special) {
                    viewHolder.row1
                            .setBackgroundResource(R.drawable.balloon_grey_right);
                } else {
                    // newDrawable gives each row its own drawable instance built from the shared
                    // resource state, so one row's drawable state does not leak into the others.
                    viewHolder.row1.setBackgroundDrawable(context.getResources()
                            .getDrawable(cloudMine).getConstantState().newDrawable());
                }
                // Padding is set after the background so these values replace any padding the
                // balloon brings. The wider 12 dp side is on the right for own messages and is
                // mirrored for others.
                viewHolder.row1.setPadding(Utils.dpToPx(context, 6), Utils.dpToPx(context, 5), Utils.dpToPx(context, 12),
                        Utils.dpToPx(context, 5));

                viewHolder.layout_msg_img.setGravity(Gravity.RIGHT);
                if (m.special) {
                    viewHolder.msg_img
                            .setBackgroundResource(R.drawable.balloon_grey_right);
                } else {
                    viewHolder.msg_img.setBackgroundDrawable(context
                            .getResources().getDrawable(cloudMine)
                            .getConstantState().newDrawable());
                }
                viewHolder.msg_img.setPadding(Utils.dpToPx(context, 6), Utils.dpToPx(context, 5), Utils.dpToPx(context, 12),
                        Utils.dpToPx(context, 5));

                // Passing 0 clears the opposite alignment rule, which a recycled row from the
                // other side may still have set.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);

                viewHolder.hour.setGravity(Gravity.RIGHT);

            } else {

                viewHolder.row1.setGravity(Gravity.LEFT);
                if (m.special) {
                    viewHolder.row1
                            .setBackgroundResource(R.drawable.balloon_grey_left);
                } else {
                    viewHolder.row1.setBackgroundDrawable(context.getResources()
                            .getDrawable(cloudOthers).getConstantState().newDrawable());
                }
                viewHolder.row1.setPadding(Utils.dpToPx(context, 12), Utils.dpToPx(context, 5), Utils.dpToPx(context, 6),
                        Utils.dpToPx(context, 5));

                viewHolder.layout_msg_img.setGravity(Gravity.LEFT);
                if (m.special) {
                    viewHolder.msg_img
                            .setBackgroundResource(R.drawable.balloon_grey_left);
                } else {
                    viewHolder.msg_img.setBackgroundDrawable(context
                            .getResources().getDrawable(cloudOthers)
                            .getConstantState().newDrawable());
                }
                viewHolder.msg_img.setPadding(Utils.dpToPx(context, 12), Utils.dpToPx(context, 5), Utils.dpToPx(context, 6),
                        Utils.dpToPx(context, 5));

                // The mirror of the own-message case: align left and clear any right rule left
                // from a recycled row.
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsText.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                paramsImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                viewHolder.hour.setGravity(Gravity.LEFT);

            }
            viewHolder.hour.setLayoutParams(params);
        }

    }

    /**
     * On Lollipop and newer, the image is animated into PhotoPage as a shared element under the
     * name "transizione_icona". Older versions start the activity without options.
     */
    private void setClick(final String message, final ViewHolder viewHolder) {
        viewHolder.msg_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoPage.class);
                intent.putExtra("url", message);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.msg_img.setTransitionName("transizione_icona");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(activity, viewHolder.msg_img, viewHolder.msg_img.getTransitionName());

                    context.startActivity(intent, options.toBundle());
                } else

                    context.startActivity(intent);
            }
        });
    }

    /**
     * The annotation allows the Lollipop-only call; the runtime check keeps it from running on
     * older versions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTransition(ViewHolder viewHolder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.msg_img.setTransitionName("transizione_icona");
        }
    }
}
