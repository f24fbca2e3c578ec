/*
 * Binds a feed of Image items to one of two row layouts. An entry flagged isAlbumsCountView
 * renders an albums-count banner; any other entry renders a photo card with author, status line,
 * like and comment counts, and action icons. Each tap is forwarded to the
 * OnActionPhotoAdapterListener, often along with mUser, a parcel copy of the user given to
 * setUser. Rows are reused only when the recycled view's tag holds the matching holder class, and
 * each bind re-attaches listeners so they refer to the item now at that position. The status line
 * is built from the title and time and turned into clickable spans handled by mClickableListener.
 */
package com.bravarel.adapter;

import android.app.Activity;
import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bravarel.app.ParseUtils;
import com.bravarel.app.BravaRelApplication;
import com.bravarel.app.R;
import com.bravarel.fragment.base.Holder;
import com.bravarel.listener.ClickableStringPartListener;
import com.bravarel.listener.DoubleTapListener;
import com.bravarel.pojo.Image;
import com.bravarel.pojo.User;
import com.bravarel.utils.Utils;
import com.bravarel.view.SquareImageView;

import java.util.ArrayList;

public class PhotosAdapter extends ArrayAdapter<Image> {


    private LayoutInflater mInflater;
    private DisplayImageOptions options;
    private DisplayImageOptions avatarOptions;
    private ImageLoader mImageLoader;
    private ArrayList<Image> mImageList;
    private OnActionPhotoAdapterListener mListener;
    private ClickableStringPartListener mClickableListener;
    private User mUser;

    /**
     * Keeps a copy made by writing the user into a Parcel and reading it back through CREATOR, so
     * later changes to the caller's object do not reach mUser. The data position must be reset to
     * 0 before reading, or createFromParcel would start at the end of the written data. A null
     * user leaves mUser unchanged, which is null if it was never set.
     */
    public void setUser(final User user) {
        if (user != null) {
            Parcel parcel = Parcel.obtain();
            user.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            mUser = User.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
    }

    public PhotosAdapter(Activity context, User user, ArrayList<Image> listItems, OnActionPhotoAdapterListener listener, ClickableStringPartListener clickableListener) {

        // A resource id of 0 is enough because getView inflates its own layouts; the list is kept
        // as mImageList and also backs the ArrayAdapter.
        super(context, 0, listItems);
        this.mImageList = listItems;
        this.mListener = listener;
        setUser(user);
        this.mClickableListener = clickableListener;
        mInflater = LayoutInflater.from(context);

        // Feed photos are reset before loading so a recycled card does not flash the previous
        // photo. Avatars skip the reset and use rounded corners of radius 6, so an old avatar
        // stays visible until the new one arrives.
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

        mImageLoader = BravaRelApplication.imageLoader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int pos = position;
        final Image image = mImageList.get(pos);

        /*Album count view*/
        if (image.isAlbumsCountView) {
            AlbumHolder holderAlbum;
            // A tagged AlbumHolder is reused; otherwise the album layout is inflated and its
            // holder is stored in the tag.
            if (convertView != null && convertView.getTag() instanceof AlbumHolder) {
                holderAlbum = (AlbumHolder)convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.item_list_albums_count, null);
                holderAlbum = new AlbumHolder();
                holderAlbum.albumsCountView = (TextView) convertView.findViewById(R.id.albums_count_view);
                holderAlbum.albumsLayout = (RelativeLayout) convertView.findViewById(R.id.albums_layout);
                convertView.setTag(holderAlbum);
            }

            // String.format uses the default locale; a count of 3 gives "3 albums".
            holderAlbum.albumsCountView.setText(String.format("%d albums", image.albumsCount));
            // The click reports mUser, not the album item.
            holderAlbum.albumsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.OnAlbumsClick(mUser);
                }
            });
        } else {
            /*Item view*/
            PhotoHolder holder;
            // Photo cards are reused only from a view tagged with a PhotoHolder, so an album row
            // is never rebound as a card.
            if (convertView != null && convertView.getTag() instanceof PhotoHolder) {
                holder = (PhotoHolder)convertView.getTag();

            } else {
                convertView = mInflater.inflate(R.layout.item_list_feed, null);

                holder = new PhotoHolder();

                //Captions view
                holder.authorPictureView = (ImageView) convertView.findViewById(R.id.author_picture);
                holder.authorNameView = (TextView) convertView.findViewById(R.id.author_name);
                holder.statusView = (TextView) convertView.findViewById(R.id.status_view);

                //Images view
                holder.imageView = (SquareImageView) convertView.findViewById(R.id.image_view);

                //Likes view

                holder.likesTopView = (ImageView) convertView.findViewById(R.id.likes_icon_top_view);
                holder.likesCountTopView = (TextView) convertView.findViewById(R.id.likes_count_top_view);
                holder.likesBottomView = (ImageView) convertView.findViewById(R.id.likes_icon_view);
                holder.likesCountView = (TextView) convertView.findViewById(R.id.likes_count);
                holder.commentsCountView = (TextView) convertView.findViewById(R.id.comments_count);

                //Other
                holder.commentsIconView = (ImageView) convertView.findViewById(R.id.comments_icon_view);
                holder.promoIconView = (ImageView) convertView.findViewById(R.id.promo_icon_view);

                //Actions
                holder.shareIconView = (ImageView) convertView.findViewById(R.id.share_view);
                holder.likePopupView = (ImageView) convertView.findViewById(R.id.like_popup_view);

                holder.topProgressBar = (ProgressBar) convertView.findViewById(R.id.like_top_progress_bar);
                holder.bottomProgressBar = (ProgressBar) convertView.findViewById(R.id.like_bottom_progress_bar);

                convertView.setTag(holder);
            }

            // The author name travels in the avatar's tag so that the one shared profileListener
            // knows whose profile was tapped.
            holder.authorPictureView.setTag(image.authorName);
            holder.authorPictureView.setOnClickListener(profileListener);
            holder.authorNameView.setText(image.authorName);
            // Both like icons mirror isLiked, and both counts show the same likesCount.
            holder.likesTopView.setImageResource(image.isLiked ? R.drawable.feed_liked : R.drawable.feed_like);
            holder.likesBottomView.setImageResource(image.isLiked ? R.drawable.feed_liked : R.drawable.feed_like);
            holder.likesCountTopView.setText(image.likesCount);
            holder.likesCountView.setText(image.likesCount);
            holder.commentsCountView.setText(image.commentsCount);

            // The avatar loads without an emptiness check, unlike the photo URL below.
            mImageLoader.displayImage(image.authorAvatar, holder.authorPictureView, avatarOptions);

            // The medium-size URL is preferred; the full url is used only when mediumURL is null
            // or empty.
            if (!TextUtils.isEmpty(image.mediumURL)) {
                mImageLoader.displayImage(image.mediumURL, holder.imageView, options);
            } else {
                mImageLoader.displayImage(image.url, holder.imageView, options);
            }

            buildStatus(holder.statusView, image);

            // The promo icon shows only on promoted images for which isMyImage is false.
            if (image.isPromoted && !image.isMyImage()) {
                holder.promoIconView.setVisibility(View.VISIBLE);
            } else {
                holder.promoIconView.setVisibility(View.GONE);
            }

            // The image rides in the share icon's tag for the shared shareListener.
            holder.shareIconView.setTag(image);
            holder.shareIconView.setOnClickListener(shareListener);

            // The final copy lets the tap callbacks reach this bind's holder. A double tap reports
            // the image and fades the like popup from alpha 1 to 0 over 1500 ms. A confirmed
            // single tap reports mUser, the author, the image, the whole list and its position.
            final PhotoHolder photoHolder = holder;
            DoubleTapListener doubleTapListener = new DoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    mListener.OnDoubleTapImageClick(image);
                    photoHolder.likePopupView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(photoHolder.likePopupView, "alpha", 1, 0).setDuration(1500).start();
                    return true;
                }
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    mListener.OnSingleTapImageClick(mUser, image.authorName, image, mImageList, pos);
                    return false;
                }
            };

            holder.imageView.setOnDoubleTapListener(doubleTapListener);

            // A new listener is made on each bind so that it captures this row's image; both like
            // icons share it.
            View.OnClickListener likeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.OnLikeImageClick(image);
                }
            };

            holder.likesTopView.setOnClickListener(likeClickListener);
            holder.likesBottomView.setOnClickListener(likeClickListener);

            View.OnClickListener commentsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.OnCommentsClick(image.authorName, image);
                }
            };
            holder.commentsIconView.setOnClickListener(commentsClickListener);

            // While isLikedInProcess is set, both spinners replace both like icons; all four
            // visibilities are set on each bind because a recycled card may carry the opposite
            // state.
            if (image.isLikedInProcess) {
                holder.likesTopView.setVisibility(View.GONE);
                holder.likesBottomView.setVisibility(View.GONE);
                holder.topProgressBar.setVisibility(View.VISIBLE);
                holder.bottomProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.likesTopView.setVisibility(View.VISIBLE);
                holder.likesBottomView.setVisibility(View.VISIBLE);
                holder.topProgressBar.setVisibility(View.GONE);
                holder.bottomProgressBar.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Cached child views of a photo card, stored in the row tag; getView keeps the top and bottom
     * like icon, count and progress pairs in step.
     */
    public static class PhotoHolder extends Holder {
        ImageView authorPictureView;
        TextView authorNameView;
        TextView statusView;

        SquareImageView imageView;

        ImageView likesTopView;
        TextView likesCountTopView;
        ImageView likesBottomView;
        TextView likesCountView;
        TextView commentsCountView;

        ImageView commentsIconView;
        ImageView promoIconView;
        ImageView shareIconView;
        ImageView likePopupView;

        ProgressBar topProgressBar;
        ProgressBar bottomProgressBar;
    }

    /**
     * Cached views of the albums-count row.
     */
    public static class AlbumHolder extends Holder {
        TextView albumsCountView;
        RelativeLayout albumsLayout;

    }


    /**
     * Host callbacks; user arguments are always mUser, while names and images come from the tapped
     * row.
     */
    public static interface OnActionPhotoAdapterListener {
        public void OnProfileClick(User user, String authorName);

        public void OnShareClick(Image image);

        public void OnDoubleTapImageClick(Image image);

        public void OnSingleTapImageClick(User user, String authorName, Image image,
                                          ArrayList<Image> images, final int position);

        public void OnCommentsClick(String authorName, Image image);

        public void OnLikeImageClick(Image image);

        public void OnAlbumsClick(User user);
    }

    /**
     * Shared by all cards; it reads the author name from the tapped view's tag set in getView.
     */
    private View.OnClickListener profileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String authorName = (String) v.getTag();
            mListener.OnProfileClick(mUser, authorName);
        }
    };

    /**
     * Shared by all cards; it reads the Image from the share icon's tag.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Image image = (Image) view.getTag();
            mListener.OnShareClick(image);
        }
    };

    /**
     * The status reads "title, time ago", or just the time when the title is empty; a title of
     * Beach gives "Beach, " followed by the time string. Utils.parseLinks turns it into spans
     * bound to mUser and mClickableListener, and LinkMovementMethod is set so that those spans
     * receive taps.
     */
    private void buildStatus(TextView statusView, Image image) {
        String status = (TextUtils.isEmpty(image.title) ? "" : new StringBuilder(image.title).append(", ").toString())
                + ParseUtils.getTimeAgoString(image.createdAt);

        SpannableStringBuilder ssb = Utils.parseLinks(null, status, true, mUser, mClickableListener, "both");
        statusView.setMovementMethod(LinkMovementMethod.getInstance());
        statusView.setText(ssb, TextView.BufferType.SPANNABLE);
    }
}
