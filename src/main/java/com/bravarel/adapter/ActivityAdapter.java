/*
 * Turns a list of news-feed entries into list rows, each with an avatar, a time-ago label, a
 * tappable description and, for image-related entries, up to four thumbnails plus an optional
 * comment line. getView reuses row views through a NewsHolder kept in each row's tag, then picks a
 * branch by the runtime class of the entry and fills the cached views from that entry's fields.
 * Taps leave the adapter through the listener passed to the constructor. Avatar and thumbnail taps
 * read the username or Image stored in the tapped view's tag. Taps on text parts come back through
 * onClick(User, String, String), because the adapter hands itself to each entry's getText and
 * getCommentText. The image loader and the two sets of display options are set up once in the
 * constructor and shared by every row.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.NewsActivity;
import com.bravarel.pojo.NewsFollowerActivity;
import com.bravarel.pojo.NewsFollowingActivity;
import com.bravarel.pojo.NewsImageCommentActivity;
import com.bravarel.pojo.NewsImageLikeActivity;
import com.bravarel.pojo.NewsImageUploadActivity;
import com.bravarel.pojo.NewsYourFollowerActivity;
import com.bravarel.pojo.NewsYourImageCommentActivity;
import com.bravarel.pojo.NewsYourImageLikeActivity;
import com.bravarel.pojo.NewsYourUserTaggingActivity;
import com.bravarel.pojo.User;

import java.util.ArrayList;

/**
 * Implements ClickableStringPartListener so that getView can pass this adapter to the entries'
 * getText and getCommentText calls, which route taps on text parts to onClick at the bottom of the
 * class.
 */
public class ActivityAdapter extends ArrayAdapter<NewsActivity> implements ClickableStringPartListener {
    /**
     * Caches the child views of one inflated row so that a recycled row skips the findViewById
     * lookups. getView stores it as the row's tag and reads it back when the row is reused.
     */
    public static class NewsHolder {
        TextView userTextView;
        ImageView userThumbView;
        TextView timeView;
        LinearLayout imagesLayoutView;
        ImageView imageThumb1View;
        ImageView imageThumb2View;
        ImageView imageThumb3View;
        ImageView imageThumb4View;
        TextView commentView;
    }

    /**
     * Built from the Activity given to the constructor and used only to inflate new rows when no
     * reusable row is supplied.
     */
    private LayoutInflater mInflater;
    /**
     * The same list handed to the ArrayAdapter superclass, so getView reads entries by position
     * straight from it.
     */
    private ArrayList<NewsActivity> mNewsList;
    /**
     * Receives every profile, image and tag tap. The click handlers call it without a null check,
     * so it must be non-null whenever a row can be tapped.
     */
    private OnActionNewsAdapterListener mListener;
    private ImageLoader mImageLoader;
    /**
     * Options for content thumbnails. resetViewBeforeLoading clears a recycled ImageView before
     * the new load starts, so a reused row does not briefly show the previous entry's picture.
     * Results are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    /**
     * Options for avatars. It has the same caching as the thumbnail options, but a
     * RoundedBitmapDisplayer with a corner radius of 6 draws the bitmap with rounded corners, and
     * the view is not reset before loading.
     */
    private DisplayImageOptions avatarOptions;

    /**
     * Builds the shared display options once and grabs the application-wide image loader, so
     * getView only has to look up views and start loads.
     */
    public ActivityAdapter(Activity context, ArrayList<NewsActivity> news, OnActionNewsAdapterListener listener) {
        // we define our view to be 0 since it doesn't affect us anyway
        super(context, 0, news);
        mNewsList = news;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        avatarOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .displayer(new RoundedBitmapDisplayer(6))
        .build();
        // Read once from a static field, so BravaRelApplication.imageLoader must already be set up
        // when the adapter is constructed; a later assignment to that field is not seen by this
        // adapter.
        mImageLoader = BravaRelApplication.imageLoader;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Held as Object because the branches below test concrete subclasses with instanceof
        // rather than calling anything on the base type.
        Object newsActivity = mNewsList.get(position);
        NewsHolder holder;
        // The instanceof check also covers a reused view whose tag is something other than a
        // NewsHolder; such a view is thrown away and a new row is inflated instead of failing on
        // the cast.
        if (convertView != null && convertView.getTag() instanceof NewsHolder) {
            holder = (NewsHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.item_list_activity, null);
            holder = new NewsHolder();
            holder.userThumbView = (ImageView) convertView.findViewById(R.id.user_thumb);
            holder.userTextView = (TextView) convertView.findViewById(R.id.user_text);
            holder.timeView = (TextView) convertView.findViewById(R.id.time_text);
            holder.imagesLayoutView = (LinearLayout) convertView.findViewById(R.id.images_layout);
            holder.imageThumb1View = (ImageView) convertView.findViewById(R.id.image_thumb1);
            holder.imageThumb2View = (ImageView) convertView.findViewById(R.id.image_thumb2);
            holder.imageThumb3View = (ImageView) convertView.findViewById(R.id.image_thumb3);
            holder.imageThumb4View = (ImageView) convertView.findViewById(R.id.image_thumb4);
            holder.commentView = (TextView) convertView.findViewById(R.id.comment_text);
            // Storing the holder in the tag is what lets the branch above find it when the
            // framework recycles this row.
            convertView.setTag(holder);
        }
        // Follower entries take the avatar and username from the following user's profile, and
        // this row shows no images.
        if (newsActivity instanceof NewsFollowerActivity) {
            NewsFollowerActivity mNewsFollowerActivity = (NewsFollowerActivity) newsActivity;
            // The tag has to be a String because profileListener casts the avatar's tag to String
            // when it is tapped.
            holder.userThumbView.setTag(mNewsFollowerActivity.following.profile.username);
            holder.userThumbView.setOnClickListener(profileListener);

            mImageLoader.displayImage(mNewsFollowerActivity.following.profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(mNewsFollowerActivity.createdAt);
            holder.timeView.setText(status);
            // LinkMovementMethod is what makes clickable spans in the TextView react to taps;
            // without it, taps on names or tags in the text would do nothing.
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Passing this adapter lets the entry attach clickable parts that call onClick below.
            // When getText returns null, setText is skipped.
            SpannableStringBuilder ssb = mNewsFollowerActivity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // Follow-type entries have no pictures, so the whole image block is hidden.
            holder.imagesLayoutView.setVisibility(View.GONE);
        } else if (newsActivity instanceof NewsFollowingActivity) {
            // Mirrors the branch above, but the avatar and username come from the follower field
            // instead of the following field.
            NewsFollowingActivity mNewsFollowingActivity = (NewsFollowingActivity) newsActivity;
            holder.userThumbView.setTag(mNewsFollowingActivity.follower.profile.username);
            holder.userThumbView.setOnClickListener(profileListener);
            mImageLoader.displayImage(mNewsFollowingActivity.follower.profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(mNewsFollowingActivity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = mNewsFollowingActivity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            holder.imagesLayoutView.setVisibility(View.GONE);
        } else if (newsActivity instanceof NewsImageCommentActivity) {
            // An image-comment entry shows the commenter's avatar, the description, the comment
            // text and the first image.
            NewsImageCommentActivity mNewsImageCommentActivity = (NewsImageCommentActivity) newsActivity;
            holder.userThumbView.setTag(mNewsImageCommentActivity.comment.profile.username);
            holder.userThumbView.setOnClickListener(profileListener);
            mImageLoader.displayImage(mNewsImageCommentActivity.comment.profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(mNewsImageCommentActivity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = mNewsImageCommentActivity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // images must be non-null here, since size() is called on it without a check; with
            // zero images the image block and comment are left untouched.
            int count = mNewsImageCommentActivity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.VISIBLE);
                // All four slots are hidden first so that a recycled row does not keep thumbnails
                // from an entry it showed before; the loop then turns back on only the slots it
                // fills.
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                // The comment line needs its own movement method so that clickable parts inside
                // the comment respond to taps, just like the description above.
                holder.commentView.setMovementMethod(LinkMovementMethod.getInstance());
                SpannableStringBuilder ssbComment = mNewsImageCommentActivity.getCommentText(this);
                if (ssbComment != null)
                    holder.commentView.setText(ssbComment, TextView.BufferType.SPANNABLE);
                // counter numbers the images from 1 as the loop walks the list. Here only image 1
                // is loaded into the first slot. Images 2 to 4 leave their slots hidden, and a
                // fifth or later image falls into default and is skipped.
                int counter = 1;
                for (Image image : mNewsImageCommentActivity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    case 2:
                        holder.imageThumb2View.setVisibility(View.GONE);
                        counter++;
                        break;
                    case 3:
                        holder.imageThumb3View.setVisibility(View.GONE);
                        counter++;
                        break;
                    case 4:
                        holder.imageThumb4View.setVisibility(View.GONE);
                        counter++;
                        break;
                    default:
                        break;
                    }
                }
            }
        } else if (newsActivity instanceof NewsImageLikeActivity) {
            // Like entries show the liking user's avatar and up to four liked images, with no
            // comment line.
            NewsImageLikeActivity mNewsImageLikeActivity = (NewsImageLikeActivity) newsActivity;
            holder.userThumbView.setTag(mNewsImageLikeActivity.user.profile.username);
            holder.userThumbView.setOnClickListener(profileListener);
            mImageLoader.displayImage(mNewsImageLikeActivity.user.profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(mNewsImageLikeActivity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = mNewsImageLikeActivity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // Same rule as in the comment branch: a non-null list is required, and an empty one
            // leaves the image block as it was.
            int count = mNewsImageLikeActivity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                // Likes carry no comment text, so the comment line is hidden while the thumbnails
                // are shown.
                holder.commentView.setVisibility(View.GONE);
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                // counter picks the slot for each image in list order. For example, with six
                // images the slots are filled by images 1 to 4 and counter ends at 5; images 5 and
                // 6 reach default and are not shown.
                int counter = 1;
                for (Image image : mNewsImageLikeActivity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    case 2:
                        holder.imageThumb2View.setVisibility(View.VISIBLE);
                        holder.imageThumb2View.setTag(image);
                        holder.imageThumb2View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb2View, options);
                        counter++;
                        break;
                    case 3:
                        holder.imageThumb3View.setVisibility(View.VISIBLE);
                        holder.imageThumb3View.setTag(image);
                        holder.imageThumb3View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb3View, options);
                        counter++;
                        break;
                    case 4:
                        holder.imageThumb4View.setVisibility(View.VISIBLE);
                        holder.imageThumb4View.setTag(image);
                        holder.imageThumb4View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb4View, options);
                        counter++;
                        break;
                    // Images past the fourth have no slot and are ignored; counter stops at 5, so
                    // every later image also lands here.
                    default:
                        break;
                    }
                }
            }
        } else if (newsActivity instanceof NewsImageUploadActivity) {
            // Upload entries use the same layout as likes: the uploader's avatar, the description,
            // and up to four uploaded images in list order.
            NewsImageUploadActivity mNewsImageUploadActivity = (NewsImageUploadActivity) newsActivity;
            holder.userThumbView.setTag(mNewsImageUploadActivity.user.profile.username);
            holder.userThumbView.setOnClickListener(profileListener);
            mImageLoader.displayImage(mNewsImageUploadActivity.user.profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(mNewsImageUploadActivity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = mNewsImageUploadActivity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // As in the like branch, images must be non-null, and zero images skips the whole
            // thumbnail update.
            int count = mNewsImageUploadActivity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.GONE);
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                // Same slot mapping as the like branch: the first four images go to slots 1 to 4,
                // and any further images are dropped.
                int counter = 1;
                for (Image image : mNewsImageUploadActivity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    case 2:
                        holder.imageThumb2View.setVisibility(View.VISIBLE);
                        holder.imageThumb2View.setTag(image);
                        holder.imageThumb2View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb2View, options);
                        counter++;
                        break;
                    case 3:
                        holder.imageThumb3View.setVisibility(View.VISIBLE);
                        holder.imageThumb3View.setTag(image);
                        holder.imageThumb3View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb3View, options);
                        counter++;
                        break;
                    case 4:
                        holder.imageThumb4View.setVisibility(View.VISIBLE);
                        holder.imageThumb4View.setTag(image);
                        holder.imageThumb4View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb4View, options);
                        counter++;
                        break;
                    default:
                        break;
                    }
                }
            }
        } else if (newsActivity instanceof NewsYourFollowerActivity) {
            // Aggregated follower entry. The avatar and its username tag come from the first
            // follower in the list.
            NewsYourFollowerActivity activity = (NewsYourFollowerActivity) newsActivity;
            holder.userThumbView.setOnClickListener(profileListener);
            // With a null or empty followers list no avatar load or tag is set, so profileListener
            // gets whatever tag the avatar view already holds, which may be null for a fresh row.
            if(activity.followers != null&& activity.followers.size()>0){
                // The username is read from the follower object itself here, whereas the
                // single-user branches read it from profile.username.
                holder.userThumbView.setTag(activity.followers.get(0).username);
                mImageLoader.displayImage(activity.followers.get(0).profile.avatarURL, holder.userThumbView,
                        avatarOptions);
            }
            String status = ParseUtils.getTimeAgoString(activity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = activity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            holder.imagesLayoutView.setVisibility(View.GONE);
        }else if (newsActivity instanceof NewsYourImageCommentActivity) {
            // Aggregated comment entry. The first comment's author supplies the avatar and
            // username.
            NewsYourImageCommentActivity activity = (NewsYourImageCommentActivity) newsActivity;
            // Unlike the other aggregated branches there is no guard here, so comments must be
            // non-null and non-empty or get(0) throws.
            holder.userThumbView.setTag(activity.comments.get(0).profile.username);
            holder.userThumbView.setOnClickListener(profileListener);
            mImageLoader.displayImage(activity.comments.get(0).profile.avatarURL, holder.userThumbView,
                    avatarOptions);
            String status = ParseUtils.getTimeAgoString(activity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = activity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            int count = activity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                // The comment line is shown and filled from getCommentText, as in the single
                // comment branch.
                holder.commentView.setVisibility(View.VISIBLE);
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                holder.commentView.setMovementMethod(LinkMovementMethod.getInstance());
                SpannableStringBuilder ssbComment = activity.getCommentText(this);
                if (ssbComment != null)
                    holder.commentView.setText(ssbComment, TextView.BufferType.SPANNABLE);
                // Only case 1 exists in this switch, so just the first image fills slot 1; every
                // later image reaches default and the other three slots stay hidden.
                int counter = 1;
                for (Image image : activity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    default:
                        break;
                    }
                }
            }
        }else if (newsActivity instanceof NewsYourImageLikeActivity) {
            // Aggregated like entry. The first liking user supplies the avatar and username when
            // the list has at least one user.
            NewsYourImageLikeActivity activity = (NewsYourImageLikeActivity) newsActivity;
            holder.userThumbView.setOnClickListener(profileListener);
            // The null and size check protects get(0); with no users the avatar keeps its previous
            // image and tag.
            if(activity.users != null && activity.users.size() > 0){
                holder.userThumbView.setTag(activity.users.get(0).username);
                mImageLoader.displayImage(activity.users.get(0).profile.avatarURL, holder.userThumbView,
                        avatarOptions);
            }
            
            String status = ParseUtils.getTimeAgoString(activity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = activity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // images is again dereferenced without a check, so it must be non-null even when users
            // is empty.
            int count = activity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.GONE);
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                // Up to four liked images are placed in slots 1 to 4 in list order; any further
                // images are ignored.
                int counter = 1;
                for (Image image : activity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    case 2:
                        holder.imageThumb2View.setVisibility(View.VISIBLE);
                        holder.imageThumb2View.setTag(image);
                        holder.imageThumb2View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb2View, options);
                        counter++;
                        break;
                    case 3:
                        holder.imageThumb3View.setVisibility(View.VISIBLE);
                        holder.imageThumb3View.setTag(image);
                        holder.imageThumb3View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb3View, options);
                        counter++;
                        break;
                    case 4:
                        holder.imageThumb4View.setVisibility(View.VISIBLE);
                        holder.imageThumb4View.setTag(image);
                        holder.imageThumb4View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb4View, options);
                        counter++;
                        break;
                    default:
                        break;
                    }
                }
            }
        }else if (newsActivity instanceof NewsYourUserTaggingActivity) {
            // Tagging entry. The avatar comes from the first user in users, guarded the same way
            // as the aggregated like branch.
            NewsYourUserTaggingActivity activity = (NewsYourUserTaggingActivity) newsActivity;
            holder.userThumbView.setOnClickListener(profileListener);
            if(activity.users != null && activity.users.size() > 0){
                holder.userThumbView.setTag(activity.users.get(0).username);
                mImageLoader.displayImage(activity.users.get(0).profile.avatarURL, holder.userThumbView,
                        avatarOptions);
            }
            String status = ParseUtils.getTimeAgoString(activity.createdAt);
            holder.timeView.setText(status);
            holder.userTextView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder ssb = activity.getText(this);
            if (ssb != null)
                holder.userTextView.setText(ssb, TextView.BufferType.SPANNABLE);
            // Images are laid out like the like and upload branches, with the comment line hidden
            // and at most four thumbnails shown.
            int count = activity.images.size();
            if (count > 0) {
                holder.imagesLayoutView.setVisibility(View.VISIBLE);
                holder.commentView.setVisibility(View.GONE);
                holder.imageThumb1View.setVisibility(View.GONE);
                holder.imageThumb2View.setVisibility(View.GONE);
                holder.imageThumb3View.setVisibility(View.GONE);
                holder.imageThumb4View.setVisibility(View.GONE);
                int counter = 1;
                for (Image image : activity.images) {
                    switch (counter) {
                    case 1:
                        holder.imageThumb1View.setVisibility(View.VISIBLE);
                        holder.imageThumb1View.setTag(image);
                        holder.imageThumb1View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb1View, options);
                        counter++;
                        break;
                    case 2:
                        holder.imageThumb2View.setVisibility(View.VISIBLE);
                        holder.imageThumb2View.setTag(image);
                        holder.imageThumb2View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb2View, options);
                        counter++;
                        break;
                    case 3:
                        holder.imageThumb3View.setVisibility(View.VISIBLE);
                        holder.imageThumb3View.setTag(image);
                        holder.imageThumb3View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb3View, options);
                        counter++;
                        break;
                    case 4:
                        holder.imageThumb4View.setVisibility(View.VISIBLE);
                        holder.imageThumb4View.setTag(image);
                        holder.imageThumb4View.setOnClickListener(imageListener);
                        mImageLoader.displayImage(image.url, holder.imageThumb4View, options);
                        counter++;
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        // Applied after the branch chain so that the avatar is clickable for every row, including
        // an entry that matched no branch.
        holder.userThumbView.setOnClickListener(profileListener);
        return convertView;
    }

    /**
     * Callback the hosting screen implements to react to taps in the list; the adapter calls it
     * only from its click handlers and from onClick.
     */
    public interface OnActionNewsAdapterListener {
        /**
         * Receives a username taken from an avatar tag or from a tapped user part of the text. For
         * text parts, a leading @ is already removed and the name trimmed.
         */
        public void OnProfileClick(String username);

        /**
         * Receives the Image object stored on the tapped thumbnail, the same instance that came
         * from the entry's images list.
         */
        public void OnImageClick(Image image);

        /**
         * Receives the tapped tag text after trimming; any leading marker character is passed
         * through unchanged.
         */
        public void OnTagClick(String hashtag);
    }

    /**
     * Shared by every avatar view. It casts the view's tag to String, so only String or null tags
     * may be stored on views that use it; a null tag is passed through to OnProfileClick as null.
     */
    private View.OnClickListener profileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userName = (String) v.getTag();
            mListener.OnProfileClick(userName);
        }
    };
    /**
     * Shared by every thumbnail. The tag must be an Image, which the slot-filling code sets just
     * before attaching this listener.
     */
    private View.OnClickListener imageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Image image = (Image) v.getTag();
            mListener.OnImageClick(image);
        }
    };

    @Override
    public void onClick(User user, String part, String tag) {
        if ("users".equals(tag)) {
            // User mentions may arrive with or without the @ prefix. For example, "@anna " becomes
            // "anna" and "anna " becomes "anna", so OnProfileClick always gets a bare, trimmed
            // name.
            if (part.startsWith("@")) {
                mListener.OnProfileClick(part.substring(1).trim());
            } else {
                mListener.OnProfileClick(part.trim());
            }
        } else if ("tags".equals(tag)) {
            // Hashtag parts are only trimmed, so "#sunset " reaches OnTagClick as "#sunset", with
            // the # kept.
            mListener.OnTagClick(part.trim());
        }
    }
}
