// Stand-in for the VK SDK's share dialog: shows the pictures, text and link it is given; Post and
// Cancel tell the listener. Nothing is sent.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

public class VKShareDialog extends DialogFragment {

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();
    }

    private static int postCount = 0;
    private VKUploadImage[] images = new VKUploadImage[0];
    private CharSequence text = "";
    private String linkTitle = "";
    private String linkUrl = "";
    private VKShareDialogListener listener;

    public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
        this.images = images;
        return this;
    }

    public VKShareDialog setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialog setAttachmentLink(String title, String url) {
        linkTitle = title;
        linkUrl = url;
        return this;
    }

    public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (VKUploadImage image : images) {
            ImageView picture = new ImageView(getActivity());
            picture.setImageBitmap(image.imageData);
            layout.addView(picture);
        }
        TextView post = new TextView(getActivity());
        post.setText(text + "\n" + linkTitle + "\n" + linkUrl);
        layout.addView(post);

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("Post", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Post only raises a static counter and reports it as the post id; the
                        // SDK's dialog uploads the pictures and posts to the wall, reporting the
                        // id that VK returns.
                        listener.onVkShareComplete(++postCount);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onVkShareCancel();
                    }
                })
                .create();
    }
}
