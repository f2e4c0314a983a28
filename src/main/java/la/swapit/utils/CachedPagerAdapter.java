/*
 * Page adapter that keeps each created page view in a map keyed by position. instantiateItem
 * reuses a cached view or asks the subclass's createView and adds the result to the container;
 * destroyItem removes the view from both. getItemPosition reports the cached key for a view or
 * POSITION_NONE, so after clearCache the pager treats every view it holds as gone.
 */
package la.swapit.utils;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class CachedPagerAdapter extends PagerAdapter {

   private Map<Integer, View> viewCache = new HashMap<>();

   @Override
   public Object instantiateItem(ViewGroup container, int position) {
      return getOrCreateView(container, position);
   }

   /**
    * A view is added to the container only when it is first created, so a cached view is never
    * added twice.
    */
   public View getOrCreateView(ViewGroup container, int position) {
      View containerView = getCachedView(position);
      if (containerView == null) {
         containerView = createView(container, position);
         viewCache.put(position, containerView);
         container.addView(containerView);
      }
      return containerView;
   }

   public abstract View createView(ViewGroup container, int position);

   @Override
   public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
   }

   public View getCachedView(int position) {
      return viewCache.get(position);
   }

   /**
    * The view is matched by identity against the cached views and its cached key is returned; a
    * view not in the cache gives POSITION_NONE.
    */
   @Override
   public int getItemPosition(Object object) {
      for (Map.Entry<Integer, View> entry : viewCache.entrySet()) {
         if (entry.getValue() == object) {
            return entry.getKey();
         }
      }
      return POSITION_NONE;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
      viewCache.remove(position);
   }

   protected void clearCache() {
      viewCache.clear();
   }
}
