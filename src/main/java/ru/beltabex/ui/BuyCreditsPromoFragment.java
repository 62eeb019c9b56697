/*
 * Shows a two-page promo carousel that scrolls on its own, with a row of bullet dots whose
 * highlighted dot follows the current page. onCreateView builds the dots, attaches the pager
 * adapter and page listener, then starts auto-scroll after 150 ms. Each page shows an image and a
 * title taken from parallel arrays by position; tapping a page moves to the next one, and the
 * first page positions the dots level with its title.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.view.autoscrollviewpager.AutoScrollViewPager;
import ru.taboo.app.R;

public class BuyCreditsPromoFragment extends BaseFragment
{
  /**
   * The adapter indexes both arrays by position, so this count must not exceed the length of
   * slideImages or slideTitles.
   */
  private final int PAGE_NUMBER = 2;
  private PromoSlidesPagerAdapter slidesViewPagerAdapter;
  private LinearLayout dotsLayout;
  private TextView[] dots;
  private AutoScrollViewPager viewPager;
  private boolean showImages = true;

  private final int slideImages[] = {
          R.drawable.ic_buy_credits_promo_1, R.drawable.ic_buy_credits_promo_2
  };

  private final int slideTitles[] = {
          R.string.str_buy_credits_promo_title_1, R.string.str_buy_credits_promo_title_2
  };

  @Override
  public void cleanUp() {

  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    this.root = inflater.inflate(R.layout.fragment_credits_promo, null);

    viewPager = (AutoScrollViewPager) root.findViewById(R.id.view_pager);
    dotsLayout = (LinearLayout) root.findViewById(R.id.layoutDots);

    // The dots are built before the adapter is attached, so the first dot is highlighted from the
    // start.
    addBottomDots(0);

    slidesViewPagerAdapter = new PromoSlidesPagerAdapter();
    viewPager.setAdapter(slidesViewPagerAdapter);
    viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
    // keep all pages in memory
    viewPager.setOffscreenPageLimit(2);


    new android.os.Handler().postDelayed(
      new Runnable() {
        public void run() {
          viewPager.startAutoScroll();
        }
      },
    150);

    return root;

  }

  /**
   * All dots are rebuilt on each page change. For example, selectedDot 1 gives two gray bullets,
   * with the second one recolored. The method returns early when the fragment is detached, since
   * new views need its activity.
   */
  private void addBottomDots(int selectedDot) {
    if(isAdded() == false) return;
    dots = new TextView[PAGE_NUMBER];

    dotsLayout.removeAllViews();
    for (int i = 0; i < dots.length; i++) {
      dots[i] = new TextView(getActivity());
      dots[i].setText(Html.fromHtml("&#8226;"));
      dots[i].setTextSize(35);

      dots[i].setTextColor(0xFFB1B1BD);
      dotsLayout.addView(dots[i]);
    }

    if (dots.length > 0) {
      dots[selectedDot].setTextColor(0xFFA39276);
    }
  }

  ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int currentSelectedPage) {
      addBottomDots(currentSelectedPage);
    }
  };

  public class PromoSlidesPagerAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      layoutInflater = (LayoutInflater) ChocoApplication.getInstance()
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      View view = layoutInflater.inflate(R.layout.view_credits_promo_page, container, false);
      container.addView(view);

      ((ImageView) view.findViewById(R.id.vip_promo_img)).setImageResource(showImages ? slideImages[position] : 0);
      ((TextView) view.findViewById(R.id.vip_promo_title)).setText(slideTitles[position]);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // This is the next page index. On the last page (1) it gives 2, which equals
          // PAGE_NUMBER, so a tap there does nothing.
          int pageNum = getItem(+1);
          if( pageNum <  PAGE_NUMBER  )
            viewPager.setCurrentItem(pageNum);
        }
      });
      // The 50 ms delay lets the page be laid out first, so that the title's position and height
      // are known. The dots are then placed at the title's vertical middle.
      if( position == 0 ) {
        // align the dots with the middle of the first page title
        new android.os.Handler().postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    dotsLayout.setY(view.findViewById(R.id.vip_promo_title).getY() + view.findViewById(R.id.vip_promo_title).getHeight() / 2);
                  }
                },
                50);
      }

      return view;
    }

    @Override
    public int getCount() {
      return PAGE_NUMBER;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
      // The view itself serves as the page key returned by instantiateItem.
      return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      View view = (View) object;
      container.removeView(view);
    }

  }

  private int getItem(int i) {
    return viewPager.getCurrentItem() + i;
  }

  /**
   * The flag is read only when a page is created, so it affects pages instantiated after this
   * call.
   */
  public void setShowImages(boolean show) {
      this.showImages = show;
  }
}
