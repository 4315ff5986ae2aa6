package com.elnemex.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnemex.models.PinEventConv;
import com.elnemex.pinevent.R;
import com.elnemex.utility.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Keeps its own reference to the list passed in, and counts and reads items directly from it.
 */
public class ConvListAdapter extends ArrayAdapter<PinEventConv> {

    private ArrayList<PinEventConv> conversationArray;
    Context context;
    public ConvListAdapter(Context context, int textViewResourceId, ArrayList<PinEventConv> lista) {
        super(context, textViewResourceId, lista);
        conversationArray=lista;
        this.context=context;
    }

    @Override
    public int getCount() {
        return conversationArray.size();
    }

    /**
     * Removes from the list shared with the caller. notifyDataSetChanged must follow for the list
     * on screen to update.
     */
    public void deleteConversationByPosition(int position){
        conversationArray.remove(position);
    }

    @Nullable
    @Override
    public PinEventConv getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
        return conversationArray.get(position);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored. Because of this,
        // no state such as a hidden badge carries over between rows.
        view = vi.inflate(R.layout.conversation_list_item, null);

        ViewGroup container=(ViewGroup) view.findViewById(R.id.conv_container);
        TextView tv1=(TextView) view.findViewById(R.id.conv_row1);
        TextView tv2=(TextView)view.findViewById(R.id.conv_row2);
        TextView tv3=(TextView)view.findViewById(R.id.conv_row3);
        TextView badge=(TextView)view.findViewById(R.id.badge);
        CircleImageView pic=(CircleImageView)view.findViewById(R.id.conv_pic);

        final PinEventConv u=getItem(i);



        if(u!=null){

                tv1.setText(u.name+" "+u.surname);

                tv2.setText(u.company);
                // Type 0 shows the message text and type 1 the photo label. Any other type leaves
                // the layout's default text.
                if (u.typeLastMessage==MessageListViewAdapter.MSG_TXT){
                    tv3.setText(u.lastMessage);

                }else if (u.typeLastMessage==MessageListViewAdapter.MSG_IMG){
                    tv3.setText(context.getString(R.string.photo));
                }

                Utils.setRemoteImagePic(pic,u.pic,R.drawable.placeholder);

                if(u.unread_counter!=0){
                    badge.setText(""+u.unread_counter);

                }else{
                    badge.setVisibility(View.GONE);
                }
        }else
        {
            tv1.setText("");
            tv2.setText("");
            tv3.setText("");
            badge.setVisibility(View.GONE);
            pic.setImageResource(R.drawable.placeholder);
        }



        return view;
    }

}
