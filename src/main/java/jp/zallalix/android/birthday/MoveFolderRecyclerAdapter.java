/*
 * Supplies a RecyclerView with the folder rows that a MySecondDBAccess helper returns for moving;
 * the rows are loaded once, when the adapter is built. Each row shows the folder name and its
 * birthday and sub-folder counts, which are queried from the same helper every time the row is
 * bound. A tap passes its position to the OnRecyclerListener, which can fetch the row back through
 * getItem.
 */
package jp.zallalix.android.birthday;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MoveFolderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Assigned only in the constructor, so the positions handed to the listener keep matching
     * getItem.
     */
    private List<MySecondBirthdayData> myBirthdayList;
    private MySecondDBAccess dba;
    private OnRecyclerListener mListener;

    public class MoveFolderViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView folderTitleView;
        TextView textCount;
        TextView textFolderCount;
        ImageView checkImage;

        public MoveFolderViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.folderImage);
            folderTitleView = itemView.findViewById(R.id.folderTitleView);
            textCount = itemView.findViewById(R.id.textCount);
            textFolderCount = itemView.findViewById(R.id.textFolderCount);
            checkImage = itemView.findViewById(R.id.checkImage);
        }

        public void onBindItemViewHolder(int position) {
            // These guards stop a null list or a position past the end from throwing, and the row
            // then keeps whatever the recycled view last showed.
            if (myBirthdayList == null) {
                return;
            }

            if (myBirthdayList.size() <= position) {
                return;
            }

            MySecondBirthdayData data = myBirthdayList.get(position);

            itemImage.setImageResource(R.drawable.cellfolder);

            folderTitleView.setText(data.getName());

            // 0: birthday items, 1: sub folders
            int birthcnt = dba.countTargetItem(0, data.getMykeyfolder());
            // Two lookups on every bind, so scrolling queries the counts again for each row that
            // comes into view.
            int foldercnt = dba.countTargetItem(1, data.getMykeyfolder());

            // Both branches set visibility because holders are recycled, so a row with zero items
            // must hide a count left by an earlier row. INVISIBLE keeps the space, so the row's
            // layout does not shift.
            if(birthcnt >0){
                textCount.setVisibility(View.VISIBLE);
                textCount.setText(String.valueOf(birthcnt));
            }else{
                textCount.setVisibility(View.INVISIBLE);
            }

            if(foldercnt>0) {
                textFolderCount.setVisibility(View.VISIBLE);
                textFolderCount.setText(String.valueOf(foldercnt));
            }else{
                textFolderCount.setVisibility(View.INVISIBLE);
            }

            // Rows in this list are never checked, so the check mark is hidden on every bind.
            checkImage.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time, and it stays valid because the list
                    // never changes after construction.
                    mListener.onRecyclerClicked(v, position);
                }
            });
        }

    }



    public MoveFolderRecyclerAdapter(Context context, MySecondDBAccess dba , OnRecyclerListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mListener = listener;
        // The list is read here only, so later database changes show only in a newly built
        // adapter.
        this.myBirthdayList = dba.createMoveFoldersArray();
        this.dba = dba;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the folder layout, whatever view type getItemViewType reports from the
        // row's kind.
        return new MoveFolderViewHolder(mInflater.inflate(R.layout.listview_folder,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MoveFolderViewHolder itemHolder = (MoveFolderViewHolder)holder;
        itemHolder.onBindItemViewHolder(position);
    }


    @Override
    public long getItemId(int position) {
        MySecondBirthdayData data = myBirthdayList.get(position);
        // The row's database id serves as its RecyclerView item id.
        return data.getId();
    }

    @Override
    public int getItemViewType(int position) {
        MySecondBirthdayData data = myBirthdayList.get(position);
        return data.getKind();
    }

    @Override
    public int getItemCount() {
        if(myBirthdayList != null ){
            return myBirthdayList.size();
        }
        return 0;
    }


    /**
     * Returns the {@link MySecondBirthdayData} data object related to a particular
     * RecyclerView item, based on its position.
     * @param position              Position of the item whose data we want within the RecyclerView
     *                              RecyclerView のアイテムの位置に基づいて、そのデータを取得する位置。
     * @return {@link MySecondBirthdayData} data object.
     */
    public MySecondBirthdayData getItem (int position) {
        // Returns null instead of throwing when the list is null or the position is at or past its
        // end.
        if (myBirthdayList != null && myBirthdayList.size() > position) {
            return myBirthdayList.get(position);
        }
        return null;
    }



}
