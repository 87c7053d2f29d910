package com.galberia.applocker.intruders;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.galberia.applocker.R;

import intruder.IntruderItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.IntruderViewHolder> {

  interface ItemClickListener {
    void onItemClick(IntruderItem item, int pos);

    void onItemLongClick(IntruderItem item, int pos);

  }

  private List<IntruderItem> items;
  private Context context;
  private ItemClickListener listener;
  private RequestBuilder<Drawable> glideRequest;

  public IntruderAdapter(ItemClickListener listener, Context context, List<IntruderItem> items) {
    this.listener = listener;
    this.context = context;
    this.items = items;
    this.glideRequest = Glide.with(context)
        .asDrawable()
        .centerCrop()
        .override(100, 100)
        .transition(GenericTransitionOptions.withNoTransition());
  }

  public class IntruderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    SquarImageView image;
    TextView appName;
    TextView lockType;
    TextView date;
    ImageView shareButton;
    ImageView checkImage;
    View container;

    IntruderViewHolder(View itemView) {
      super(itemView);
      image = (SquarImageView) itemView.findViewById(R.id.img_intrude);
      appName = (TextView) itemView.findViewById(R.id.app_name_txt);
      lockType = (TextView) itemView.findViewById(R.id.lock_type);
      date = (TextView) itemView.findViewById(R.id.date);
      shareButton = (ImageView) itemView.findViewById(R.id.share_img);
      checkImage = (ImageView) itemView.findViewById(R.id.img_check);
      container = itemView;
      container.setOnClickListener(this);
      shareButton.setOnClickListener(this);
      container.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
      if (view.getId() == R.id.intruder_container) {
        IntruderItem item = items.get(getBindingAdapterPosition());
        listener.onItemClick(item, getBindingAdapterPosition());
      } else if (view.getId() == R.id.share_img) {
        try {

          IntruderItem item = items.get(getBindingAdapterPosition());
          Uri photoURI = FileProvider.getUriForFile(context, context
              .getApplicationContext()
              .getPackageName() + ".provider", new File(item.getPath()));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("image/*");
          intent.putExtra(Intent.EXTRA_STREAM, photoURI);
          Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
          List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
          for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
          context.startActivity(chooser);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public boolean onLongClick(View view) {
      IntruderItem item = items.get(getBindingAdapterPosition());
      listener.onItemLongClick(item, getBindingAdapterPosition());
      return true;
    }
  }

  @NonNull
  @Override
  public IntruderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    return new IntruderViewHolder(inflater.inflate(R.layout.list_item_intrudor, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull IntruderViewHolder holder, int position) {
    IntruderItem item = items.get(position);
    if (item.isSelected()) holder.checkImage.setVisibility(View.VISIBLE);
    else holder.checkImage.setVisibility(View.INVISIBLE);

    String type = "";
    switch (item.getLockType()) {
      case 1:
        type = context.getString(R.string.fingerprint);
        break;
      case 2:
        type = context.getString(R.string.pattern);
        break;
      case 3:
        type = context.getString(R.string.pin);
        break;
    }

    holder.appName.setText(item.getAppName());
    holder.lockType.setText(type);
    holder.date.setText(formatDate(item.getTime()));
    glideRequest.load(item.getPath())
        .into(holder.image);
  }

  private String formatDate(long time) {
    try {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
      String timeStr = simpleDateFormat.format(new Date(time));
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      String dateStr = calendar.get(Calendar.DAY_OF_MONTH) + "-" + String.format(Locale.US, "%tB", calendar) + "-" + calendar.get(Calendar.YEAR) + System.getProperty("line.separator");
      return dateStr + timeStr;
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }
}
