/*
 * Listener through which post-list loading reports loaded or appended posts, load errors,
 * refreshes and state changes.
 */
package la.swapit.utils;

import java.util.List;

import la.swapit.model.Post;

public interface PostListCallback {
    void onPostsLoaded(List<Post> posts);
    void onPostsAppended(List<Post> posts);
    void onLoadError(QuickSelectItem.QuickSelectKind loadError);
    void onRefresh();
    void onStateChanged(PostListState nextState);
}
