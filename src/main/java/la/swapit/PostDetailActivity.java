/*
 * Shows one listing and lets the viewer act on it. onCreate takes the post from the App cache or
 * fetches it, and bindPost then fills every section and wires its buttons. Where a bind helper
 * changes the view before the server answers, it rolls the change back on error. bindPost can run
 * several times for one screen (onResume after an edit, a pushed update), so sections clear or
 * reset their views and listeners on each run. postId and currentUserId are read once in onCreate
 * and decide owner versus buyer, while pushed comment, request and post events reload only their
 * own part.
 */
package la.swapit;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import la.swapit.billing.BillingManager;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.events.PostCommentEvent;
import la.swapit.events.PostEvent;
import la.swapit.events.PostRequestEvent;
import la.swapit.model.Comment;
import la.swapit.model.Post;
import la.swapit.model.PostSale;
import la.swapit.model.Topic;
import la.swapit.model.VisitStats;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.FilterOptions;
import la.swapit.utils.Tracker;
import la.swapit.widgets.RequestsGridLayout;
import la.swapit.widgets.RoundedUrlImageView;
import la.swapit.widgets.UrlImageView;

/**
 * Shows one post
 * Intent params:
 *      EXTRA_POST_ID = [long] the post ID
 *      EXTRA_VIA_NOTIFICATION_TYPE = [String] set when opened from a notification (logged by
 *      ToolbarActivity)
 * The owner gets the buyers' threads, edit and share; everyone else chat and pay.
 */
public class PostDetailActivity extends ToolbarActivity {
    /**
     * Read from EXTRA_POST_ID, 0 when absent. The fetch, chat, pay, owner buttons, requests,
     * comments and the event filters all use it rather than post.getId().
     */
    private long postId;
    /**
     * The signed-in user's id from preferences, 0 if unset. It is compared with the post owner's
     * id to choose owner or buyer controls, and with each comment author's id to show delete.
     */
    private long currentUserId;
    /**
     * The post last passed to bindPost. It is null until the first bind, and both loadPost's error
     * handling and onResume check that.
     */
    private Post post;
    /**
     * Set before the first visit call, so rebinding after onResume or a pushed update does not
     * count the same visit again for this activity.
     */
    private boolean visitCounted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both ids fall back to 0 when missing. A 0 postId is still looked up in the cache and
        // then fetched.
        currentUserId = PreferenceManager.getDefaultSharedPreferences(this).getLong("key_user_id", 0);
        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);

        // The feed passes the post through the App cache. Other callers pass only the id, and the
        // post is fetched.
        Post cachedPost = App.getInstance().getItem(postId);
        if (cachedPost != null) {
            bindPost(cachedPost);
            // Logged on both paths that first supply the post. loadPost also logs again when it is
            // rerun for a pushed update.
            Tracker.getInstance().logItemViewed(cachedPost);
        } else {
            loadPost();
        }

        Tracker.getInstance().logScreen("Post Detail");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An edit puts the updated post into the cache. It is shown when this screen returns.
        Post cachedPost = App.getInstance().getItem(postId);
        // The reference comparison rebinds only when the cache now holds a different object than
        // the one shown. A plain return from another screen therefore does not rebuild the views,
        // and nothing happens before the first bind.
        if (post != null && cachedPost != null && cachedPost != post) {
            bindPost(cachedPost);
        }
    }

    private void loadPost() {
        SwapApi.fetchPostById(this, new ApiTask.ResultCallback<Post>() {
            @Override
            public void onSuccess(Post result) {
                // Cached so that onResume's reference comparison sees this object as the current
                // one and does not rebind it again.
                App.getInstance().putItem(result);
                bindPost(result);
                Tracker.getInstance().logItemViewed(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage, Exception e) {
                // A post that no longer exists closes the screen.
                if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    Toast.makeText(PostDetailActivity.this, R.string.toast_post_not_found, Toast.LENGTH_LONG).show();
                    finish();
                } else if (post == null) {
                    // Errors other than not-found close the screen only when nothing was shown
                    // yet. A failed reload after a pushed update keeps the old post on screen.
                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, postId);
    }

    private void bindPost(final Post post) {
        this.post = post;
        // Ownership is recomputed on every bind from the post's user id, so the visible controls
        // follow the latest copy of the post.
        boolean isOwner = post.getUser().getId() == currentUserId;

        setTitle(post.getTitle());
        ((TextView) findViewById(R.id.post_title)).setText(post.getTitle());

        // A price of zero or below shows the free label, as in the feed.
        final String priceString = CurrencyLocale.getCurrencySymbol(post.getCurrencyCode()) +
                NumberFormat.getInstance().format(Math.round(post.getPrice()));
        // Math.round turns a price of 1234.6 into 1235, which NumberFormat groups by locale (1,235
        // in English) after the currency symbol. The string is built even for a free post because
        // the map fragment receives it too.
        TextView priceView = findViewById(R.id.post_price);
        // Only strictly positive prices show as a number; 0 or a negative value shows the free
        // label.
        if (post.getPrice() > 0) {
            priceView.setText(priceString);
        } else {
            priceView.setText(R.string.label_quick_select_free);
        }

        ((TextView) findViewById(R.id.post_description)).setText(post.getDescription());
        bindVisits(post, isOwner);
        bindTranslation(post);
        bindSubscription(post);
        bindFeature(post, isOwner);
        ((TextView) findViewById(R.id.post_condition)).setText(FilterOptions.getConditionName(post.getCondition()));
        ((TextView) findViewById(R.id.post_category)).setText(FilterOptions.getCategoryName(post.getCategory()));
        ((TextView) findViewById(R.id.post_state)).setText(FilterOptions.getStateName(post.getState()));

        // Photos: a tap opens the full-screen viewer at that photo.
        final ArrayList<String> imageUrls = post.getOriginalImageUrls() != null ?
                new ArrayList<String>(post.getOriginalImageUrls()) : new ArrayList<String>(0);
        ViewGroup photoContainer = findViewById(R.id.photo_container);
        // Cleared first because bindPost can run again, and would otherwise append a second set of
        // photos.
        photoContainer.removeAllViews();
        int photoSize = getResources().getDimensionPixelSize(R.dimen.add_photo_view_height);
        // A null URL list became an empty list above, so no photo views are added; the viewer
        // intent receives the same copied list.
        for (int i = 0; i < imageUrls.size(); i++) {
            // Captured per iteration so each click opens the viewer at its own index; for example,
            // the third photo starts at position 2.
            final int position = i;
            UrlImageView photoView = new UrlImageView(this);
            photoView.setLayoutParams(new ViewGroup.LayoutParams(photoSize, photoSize));
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.loadUrl(this, imageUrls.get(i), UrlImageView.UrlImageScale.CENTER_CROP);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PostDetailActivity.this, ImageViewerActivity.class);
                    intent.putStringArrayListExtra("EXTRA_IMAGE_URLS", imageUrls);
                    intent.putExtra("EXTRA_IMAGE_START_POSITION", position);
                    AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, false);
                }
            });
            photoContainer.addView(photoView);
        }

        // Seller: a tap opens the profile.
        ((TextView) findViewById(R.id.seller_name)).setText(post.getUser().getName());
        ((RoundedUrlImageView) findViewById(R.id.seller_thumbnail)).loadUrlWithContext(this,
                post.getUser().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
        findViewById(R.id.seller_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, ProfileActivity.class);
                intent.putExtra("EXTRA_USER_ID", post.getUser().getId());
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });

        // Icon, color and count are set from the post before the container is wired.
        bindLikeState(post);
        // toggleLike disables the container while its request runs; each bind starts it enabled
        // again.
        findViewById(R.id.like_container).setEnabled(true);
        findViewById(R.id.like_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike(post);
            }
        });

        // Meet-up locations: a tap on the map opens the map detail screen.
        if (post.getLocations() != null && !post.getLocations().isEmpty()) {
            // No fragment is added for a post without locations. An earlier bind's fragment is
            // replaced rather than stacked, and commitAllowingStateLoss lets a bind that arrives
            // from an API callback after state was saved still commit instead of throwing.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.map_container, LocationMapFragment.newInstance(post.getLocations(),
                            post.getTitle(), priceString, post.getThumbImageUrl(), true, true))
                    .commitAllowingStateLoss();
        }

        // Buyer actions
        findViewById(R.id.btn_chat).setVisibility(isOwner ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A thread is keyed by the post and the buyer.
                Intent intent = new Intent(PostDetailActivity.this, PostMessagesActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                // The current user is the buyer here, so their own id becomes the thread's user
                // id, which PostMessagesActivity reads as EXTRA_USER_ID.
                intent.putExtra("EXTRA_USER_ID", currentUserId);
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });
        // Pay shows only for a non-owner whose post state string equals ACTIVE's name; any other
        // state, or null, hides it.
        findViewById(R.id.btn_pay).setVisibility(!isOwner && App.ListingStatus.ACTIVE.name().equals(post.getState())
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, PaymentInputActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });

        // Owner actions
        findViewById(R.id.owner_actions).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        // These owner listeners are set for buyers as well, but their container is hidden unless
        // the user owns the post.
        findViewById(R.id.btn_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, SellerMessageThreadsActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });
        findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, CreatePostActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, SharePostActivity.class);
                intent.putExtra("EXTRA_POST_ID", postId);
                AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
            }
        });

        // Both sections start their own loads, so every bind also refetches requests and comments.
        bindRequests(isOwner);
        bindComments();
    }

    /**
     * The like is shown at once and rolled back on error, as in the feed.
     */
    private void toggleLike(final Post post) {
        final View likeContainer = findViewById(R.id.like_container);
        // Disabled until the answer arrives, so a second tap cannot flip the state again while the
        // first request is running.
        likeContainer.setEnabled(false);

        // A null liked flag counts as not liked, so the tap likes. The count moves by one at once:
        // 4 becomes 5 when liking and 3 when unliking.
        final boolean liked = post.getAlreadyLiked() == null || !post.getAlreadyLiked();
        post.setAlreadyLiked(liked);
        post.setCountLikes(post.getCountLikes() + (liked ? 1 : -1));
        bindLikeState(post);

        // The new state is sent with the post's id; on success the server's stats replace the
        // local guess.
        SwapApi.likePost(this, new ApiTask.ResultCallback<VisitStats>() {
            @Override
            public void onSuccess(VisitStats result) {
                // The server's like and visit counts overwrite the local plus or minus one.
                post.setCountLikes(result.getCountLikes());
                post.setCountVisits(result.getCountVisits());
                post.setCountUniqueVisits(result.getCountUniqueVisits());
                // Liking also marks the post subscribed, and bindSubscription then shows it;
                // unliking leaves the subscription as it was.
                if (liked)
                    post.setSubscribed(liked);
                likeContainer.setEnabled(true);
                bindLikeState(post);
                bindSubscription(post);
                Tracker.getInstance().logItemVisitorAction("Item Detail", liked ? "Like" : "Unlike");
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                // Restores the flag and undoes the same step, so a like that took 4 to 5 returns
                // to 4.
                post.setAlreadyLiked(!liked);
                post.setCountLikes(post.getCountLikes() + (liked ? -1 : 1));
                likeContainer.setEnabled(true);
                bindLikeState(post);
                Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
            }
        }, post.getId(), liked);
    }

    private void bindLikeState(Post post) {
        // A null flag shows the not-liked icon and color, matching toggleLike's reading of null.
        boolean liked = post.getAlreadyLiked() != null && post.getAlreadyLiked();
        ((ImageView) findViewById(R.id.like_icon)).setImageResource(liked ? R.drawable.ic_like_green_lighter : R.drawable.ic_like_white);
        TextView likeCountView = findViewById(R.id.like_count);
        likeCountView.setTextColor(ContextCompat.getColor(this, liked ? R.color.font_color_green_lighter_2 : R.color.font_color_white));
        // The count is formatted into the liked label as a plain decimal string.
        likeCountView.setText(getString(R.string.label_amount_liked, String.valueOf(post.getCountLikes())));
    }

    /**
     * The post's visit counts; someone other than the owner opening the post counts a visit, once
     * for this screen.
     */
    private void bindVisits(final Post post, boolean isOwner) {
        final TextView visitsView = findViewById(R.id.post_visits);
        // The counts the post arrived with are shown first and replaced when the visit call
        // answers.
        visitsView.setText(getString(R.string.label_post_visits, post.getCountVisits(), post.getCountUniqueVisits()));
        // Owners never count a visit. Others count one only on the first bind in this activity,
        // even if the post is later rebound.
        if (!isOwner && !visitCounted) {
            visitCounted = true;
            SwapApi.visitPost(this, new ApiTask.ResultCallback<VisitStats>() {
                @Override
                public void onSuccess(VisitStats result) {
                    post.setCountVisits(result.getCountVisits());
                    post.setCountUniqueVisits(result.getCountUniqueVisits());
                    // Only this view is rewritten with the new counts; the rest of the post is not
                    // rebound.
                    visitsView.setText(getString(R.string.label_post_visits, post.getCountVisits(), post.getCountUniqueVisits()));
                }

                @Override
                public void onError(int errorCode, String message, Exception e) {
                    // The counts stay as the post brought them
                }
            }, post.getId());
        }
    }

    /**
     * Translate shows the post's title and description in the user's language below the
     * description.
     */
    private void bindTranslation(final Post post) {
        final TextView translationView = findViewById(R.id.post_translation);
        // Hidden on each bind so a translation of an earlier version of the post is not left under
        // updated text.
        translationView.setVisibility(View.GONE);
        findViewById(R.id.btn_translate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries the post id and the user's language, with "en" passed as the
                // fallback. The answer's title and description are joined on two lines.
                SwapApi.translatePost(PostDetailActivity.this, new ApiTask.ResultCallback<Topic>() {
                    @Override
                    public void onSuccess(Topic result) {
                        translationView.setText(result.getTitle() + "\n" + result.getDescription());
                        translationView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception e) {
                        Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    }
                }, post.getId(), CurrencyLocale.getLanguageOrDefault("en"));
            }
        });
    }

    /**
     * The toggle for updates about the post; rolled back on error.
     */
    private void bindSubscription(final Post post) {
        final CompoundButton subscribeSwitch = findViewById(R.id.subscribe_switch);
        // A null subscribed flag shows the switch off.
        subscribeSwitch.setChecked(post.getSubscribed() != null && post.getSubscribed());
        subscribeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton has already toggled when its click listener runs, so isChecked
                // is the requested state. On error the switch is set back to the opposite.
                final boolean subscribe = subscribeSwitch.isChecked();
                SwapApi.updateSubscription(PostDetailActivity.this, new ApiTask.ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Only the post object changes on success, because the switch already
                        // shows the new value.
                        post.setSubscribed(subscribe);
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception e) {
                        subscribeSwitch.setChecked(!subscribe);
                        Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    }
                }, post.getId(), subscribe);
            }
        });
    }

    /**
     * The owner may feature the post, a Premium feature.
     */
    private void bindFeature(final Post post, boolean isOwner) {
        findViewById(R.id.btn_feature).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_feature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not premium get the dialog naming the FEATURED promotion instead
                // of a request; premium users mark the post directly.
                if (!BillingManager.isPremium()) {
                    PremiumFeatureDialog.show(getSupportFragmentManager(), "premium_dialog", null,
                            getResources().getString(R.string.dialog_msg_premium_feature_featured),
                            App.PromotionType.FEATURED.name());
                } else {
                    SwapApi.markPost(PostDetailActivity.this, new ApiTask.ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Toast.makeText(App.getInstance(), R.string.toast_post_featured, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(int errorCode, String message, Exception e) {
                            Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                        }
                    }, post.getId(), null, null);
                }
            }
        });
    }

    /**
     * Buyers' requests: a buyer says he is interested (shown at once, rolled back on error; open
     * once his request is loaded). The owner sees the requesters, opens their profiles and marks
     * them potential or unlikely.
     */
    private void bindRequests(boolean isOwner) {
        // The requests grid and its title show only to the owner.
        findViewById(R.id.requests_container).setVisibility(isOwner ? View.VISIBLE : View.GONE);
        findViewById(R.id.requests_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RequestsGridLayout) findViewById(R.id.requests_grid)).toggle();
            }
        });
        final CheckBox interestedBox = findViewById(R.id.check_interested);
        interestedBox.setVisibility(isOwner ? View.GONE : View.VISIBLE);
        // The buyer's box stays disabled until loadRequests answers, since only then is its state
        // known; both outcomes of that load enable it.
        interestedBox.setEnabled(false);
        interestedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled, so isChecked is the wanted interest. It stays
                // disabled until the answer, and an error flips it back.
                final boolean interested = interestedBox.isChecked();
                interestedBox.setEnabled(false);
                SwapApi.changeInterest(PostDetailActivity.this, new ApiTask.ResultCallback<PostSale>() {
                    @Override
                    public void onSuccess(PostSale result) {
                        interestedBox.setEnabled(true);
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception e) {
                        interestedBox.setChecked(!interested);
                        interestedBox.setEnabled(true);
                        Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    }
                }, postId, interested);
            }
        });
        loadRequests();
    }

    /**
     * The owner gets every request of the post, a buyer only his own.
     */
    private void loadRequests() {
        SwapApi.listPostRequests(this, new ApiTask.ResultCallback<List<PostSale>>() {
            @Override
            public void onSuccess(List<PostSale> result) {
                ((CheckBox) findViewById(R.id.check_interested)).setChecked(!result.isEmpty());
                // A non-empty result checks the interested box, and the box is enabled now that
                // its state is known; for the owner the box is hidden.
                findViewById(R.id.check_interested).setEnabled(true);
                ((TextView) findViewById(R.id.requests_title)).setText(getString(R.string.label_requests, result.size()));
                RequestsGridLayout grid = findViewById(R.id.requests_grid);
                // Cleared before rebuilding, because marks, pushed request events and rebinds all
                // reload this grid.
                grid.removeAllViews();
                for (final PostSale request : result) {
                    View item = getLayoutInflater().inflate(R.layout.list_item_request, grid, false);
                    ((TextView) item.findViewById(R.id.name)).setText(request.getUser().getName());
                    ((RoundedUrlImageView) item.findViewById(R.id.thumbnail)).loadUrlWithContext(PostDetailActivity.this,
                            request.getUser().getThumbImageUrl(), RoundedUrlImageView.ImageScale.CENTER_CROP);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostDetailActivity.this, ProfileActivity.class);
                            intent.putExtra("EXTRA_USER_ID", request.getUser().getId());
                            AppUtils.startActivityMaybeAnimated(PostDetailActivity.this, intent, true);
                        }
                    });
                    // Each request row gets both mark boxes; at most one starts checked, since
                    // each compares a different state name with the request's single marked state.
                    bindMark((CheckBox) item.findViewById(R.id.check_potential), request, App.MatchState.POTENTIAL);
                    bindMark((CheckBox) item.findViewById(R.id.check_unlikely), request, App.MatchState.UNLIKELY);
                    grid.addView(item);
                }
            }

            @Override
            public void onError(int errorCode, String message, Exception e) {
                findViewById(R.id.check_interested).setEnabled(true);
                Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
            }
        }, postId);
    }

    /**
     * A box checked sets its mark; unchecked, the mark is taken back.
     */
    private void bindMark(final CheckBox box, final PostSale request, final App.MatchState state) {
        // A marked state of POTENTIAL checks the potential box and leaves the unlikely box
        // unchecked; null checks neither.
        box.setChecked(state.name().equals(request.getMarkedState()));
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box toggles before this listener, so checked sends its own state and
                // unchecked sends NO_STATE. Both answers reload the list, so the boxes show what
                // the server holds and a failed mark is undone by that reload.
                SwapApi.markRequest(PostDetailActivity.this, new ApiTask.ResultCallback<PostSale>() {
                    @Override
                    public void onSuccess(PostSale result) {
                        loadRequests();
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception e) {
                        loadRequests();
                        Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    }
                }, postId, request.getUser().getId(), box.isChecked() ? state : App.MatchState.NO_STATE);
            }
        });
    }

    /**
     * Comments: anyone may add one (an empty one is not sent) and delete his own.
     */
    private void bindComments() {
        final EditText input = findViewById(R.id.input_comment);
        findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Nothing is sent when AppUtils.hasText rejects the input.
                if (!AppUtils.hasText(text)) {
                    return;
                }
                SwapApi.addComment(PostDetailActivity.this, new ApiTask.ResultCallback<Comment>() {
                    @Override
                    public void onSuccess(Comment result) {
                        // The input is cleared only after success, so a failed comment stays in
                        // the field for another try.
                        input.setText(null);
                        loadComments();
                    }

                    @Override
                    public void onError(int errorCode, String message, Exception e) {
                        Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                    }
                }, postId, text);
            }
        });
        loadComments();
    }

    private void loadComments() {
        SwapApi.listComments(this, new ApiTask.ResultCallback<List<Comment>>() {
            @Override
            public void onSuccess(List<Comment> result) {
                ViewGroup container = findViewById(R.id.comments_container);
                // Cleared first, because adds, deletes, pushed comment events and rebinds all
                // reload this list.
                container.removeAllViews();
                for (final Comment comment : result) {
                    View item = getLayoutInflater().inflate(R.layout.list_item_comment, container, false);
                    ((TextView) item.findViewById(R.id.name)).setText(comment.getUser().getName());
                    ((TextView) item.findViewById(R.id.message)).setText(comment.getText());
                    View deleteButton = item.findViewById(R.id.btn_delete);
                    // Delete shows only on comments whose author id equals the current user's id.
                    deleteButton.setVisibility(comment.getUser().getId() == currentUserId ? View.VISIBLE : View.GONE);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SwapApi.deleteComment(PostDetailActivity.this, new ApiTask.ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // The list is fetched again instead of removing the row
                                    // locally.
                                    loadComments();
                                }

                                @Override
                                public void onError(int errorCode, String message, Exception e) {
                                    Toast.makeText(App.getInstance(), R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                                }
                            }, comment.getId(), postId, App.DataChangeType.DELETE.name());
                        }
                    });
                    container.addView(item);
                }
            }

            // A failed load is silent and keeps the comments already shown.
            @Override
            public void onError(int errorCode, String message, Exception e) {
            }
        }, postId);
    }

    /**
     * Comment and request pushes for the shown post reload them.
     */
    public void onEventMainThread(PostCommentEvent event) {
        // Events for other posts are ignored.
        if (event.postId == postId) {
            loadComments();
        }
    }

    public void onEventMainThread(PostRequestEvent event) {
        if (event.postId == postId) {
            loadRequests();
        }
    }

    /**
     * Content updates from other users (pushed while this screen is shown) reload the post.
     */
    public void onEventMainThread(PostEvent event) {
        // Only UPDATED events for this post reload it, and not when isHandledBy reports this
        // activity. The reload goes through loadPost and so rebinds every section.
        if (event.postId == postId && event.status == PostEvent.PostEventStatus.UPDATED && !event.isHandledBy(this)) {
            loadPost();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back and returns to whichever screen opened this one.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
