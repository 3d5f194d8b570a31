/*
 * Supplies grid cells that each show one icon drawable chosen by name. The names come from a
 * MyIconList built in the constructor, and both the cell count and each position's icon follow
 * that list's order. Each cell looks the name up as a drawable in the app's package and shows it
 * scaled to 60 by 60 pixels. iconname maps a chosen position back to its drawable name.
 */
package jp.zallalix.android.birthday.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import jp.zallalix.android.birthday.R;

public class BGGridArrayAdapter extends ArrayAdapter<String> {

    /* 変数 */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Static, so all adapters share it, and each new adapter replaces it with a freshly built
     * list.
     */
    private static MyIconList myIconList;

    private final String iconname_1 = "icon_animal";
    private final String iconname_2 = "icon_flower";
    private final String iconname_3 = "icon_girl";
    private final String iconname_4 = "icon_man";
    private final String iconname_5 = "icon_eat";
    private final String iconname_6 = "icon_etc";

    private final int iconcnt_1 = 85;
    private final int iconcnt_2 = 22;
    private final int iconcnt_3 = 14;
    private final int iconcnt_4 = 15;
    private final int iconcnt_5 = 13;
    private final int iconcnt_6 = 9;

    public BGGridArrayAdapter(Context context, int resourceId) {
        super(context, resourceId);

        mContext = context;

        // LayoutInflaterの作成
        mLayoutInflater = LayoutInflater.from(context);

        myIconList = new MyIconList();
    }


    /**
     * Returns an empty string for any index at or past the list size, for example 159 when the
     * list holds 159 names.
     */
    public String iconname(int idx) {
        if (idx < myIconList.icons.size()) {
            return myIconList.icons.get(idx);
        }
        return "";
    }

    @Override
    public int getCount() {
        return myIconList.icons.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        String iconName = "";

        // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
        if (null == convertView) {
            // With a null parent, the item view is inflated without the grid's layout parameters.
            convertView = mLayoutInflater.inflate(R.layout.bgselect_item, null);

            // ViewHolder を生成
            holder = new ViewHolder();
            holder.imgView = convertView.findViewById(R.id.iconImageView);

            // convertView にタグを登録
            convertView.setTag(holder);
        }
        // 再利用
        else {
            // convertView からタグを取得
            holder = (ViewHolder)convertView.getTag();
        }

        iconName = myIconList.icons.get(position);
        Log.d("DEBUG", mContext.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and in that case the image is
        // left unchanged.
        int resId = mContext.getResources().getIdentifier(iconName, "drawable", mContext.getPackageName());
        if (resId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
            // The full bitmap is decoded on each call and then scaled with filtering to a 60 by 60
            // pixel bitmap.
            holder.imgView.setImageBitmap(Bitmap.createScaledBitmap(bitmap,60,60,true));
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the position itself, for example 86 for the first flower icon.
        return position;
    }

    // 各行のレイアウト部品へのアクセスを高速化させるための静的クラス
    private static class ViewHolder {
        public ImageView imgView;
    }

}
