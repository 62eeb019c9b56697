/*
 * Builds the horizontal pages of one meeting card: an author page, the meeting's partner criteria,
 * up to three author photos, a location page when a distance is known, a description page when the
 * text is not blank, and a height page. The constructor sets the page size from the display width
 * and builds pageTypeList. Both getItemCount and getItemViewType read that list, so its order is
 * the page order. onCreateViewHolder inflates a layout for each page type, and onBindViewHolder
 * sizes each page through setPageWidth and fills it from meeting and its parentUser. The static
 * slidingIndex and lastType are shared by every instance, so where a new card starts depends on
 * the cards built before it.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Random;

import ru.beltabex.adapter.interfaces.MeetingClickInterface;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.Meeting;
import ru.beltabex.data.Photo;
import ru.beltabex.data.user.OtherUser;
import ru.taboo.app.R;

public class MeetingItemLoopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes stored in pageTypeList and returned from getItemViewType; onCreateViewHolder
     * switches on them.
     */
    private static final int PAGE_TYPE_NAME = 1;
    private static final int PAGE_TYPE_MEETING = 2;

    /**
     * The three photo types map to PhotoVH, PhotoVH2 and PhotoVH3, which read photosList at index
     * 0, 1 and 2.
     */
    private static final int PAGE_TYPE_PHOTO_1 = 3;
    private static final int PAGE_TYPE_PHOTO_2 = 4;
    private static final int PAGE_TYPE_PHOTO_3 = 5;

    private static final int PAGE_TYPE_LOCATION = 6;
    private static final int PAGE_TYPE_MEETING_DESC = 7;
    private static final int PAGE_TYPE_MEETING_HEIGHT = 8;

    private Meeting meeting;
    /**
     * Page order for this card; it is filled once in the constructor and this class never writes
     * it again.
     */
    private ArrayList<Integer> pageTypeList;
    private int pageWidth;
    private int pageHeight;
    private int sideMargin;
    /**
     * Author photos in sorted order; only the first three become pages.
     */
    private ArrayList<Photo> photosList;

    /**
     * Formatted distance text. It stays null when the measured distance is negative, and that also
     * drops the location page.
     */
    private String distance;
    /**
     * Description text colors; one is picked at random on each bind.
     */
    private static int[] meetingsDescColorArray = {0xFFA39276, 0xFFF03BD3, 0xFF000000};

    /**
     * May be null; every click handler checks it before calling.
     */
    MeetingClickInterface actionInterface;

    /**
     * Static, so shared by all instances. slidingIndex counts constructions since the last reset
     * and sets how far the next list is rotated; lastType holds the first page type of the
     * previous adapter.
     */
    private static int slidingIndex = 0;
    private static int lastType = 0;

    public MeetingItemLoopAdapter(Meeting meeting, MeetingClickInterface actionInterface) {
        this.meeting = meeting;
        sideMargin = ChocoApplication.getInstance().convertDPtoPX(6);
        // Example: at a display width of 1080 px and a 6 dp margin of 18 px, pageWidth is 810 - 36
        // = 774 px and pageHeight is 1155 px (1080 × 1.07 = 1155.6, truncated).
        pageWidth = (int) (ChocoApplication.displayMetrics.widthPixels * 0.75f) - sideMargin * 2;
        pageHeight = (int) (ChocoApplication.displayMetrics.widthPixels * 1.07f);

        this.actionInterface = actionInterface;

        // The cast requires getSortedPhotoList to return an ArrayList; any other List type throws
        // ClassCastException here.
        photosList = (ArrayList<Photo>) meeting.parentUser.getSortedPhotoList();

        // A negative result is treated as no known distance, which leaves this.distance null.
        float distance = meeting.parentUser.getDistanceBetweenUser(ChocoApplication.getInstance().getAccountService().getUser());
        if (distance >= 0) {
            this.distance = ChocoApplication.getInstance().getDistanceText(distance);
        }

        // The base order is name, meeting, optional location, optional description, height; photos
        // are inserted into it afterwards.
        pageTypeList = new ArrayList<>();
        pageTypeList.add(PAGE_TYPE_NAME);
        pageTypeList.add(PAGE_TYPE_MEETING);

        if (!TextUtils.isEmpty(this.distance)) {
            pageTypeList.add(PAGE_TYPE_LOCATION);
        }

        // String.trim removes only characters up to U+0020, so non-breaking spaces are stripped
        // first; without this, a description made only of such spaces would still get a page. The
        // result is written back into meeting.description, so the displayed text loses them too.
        meeting.description = meeting.description.replace("\u00A0", "");
        if (!TextUtils.isEmpty(meeting.description.trim())) {
            pageTypeList.add(PAGE_TYPE_MEETING_DESC);
        }

        pageTypeList.add(PAGE_TYPE_MEETING_HEIGHT);

        // Photos are inserted at every second slot from position 2, clamped to the list end, and
        // the slot picks the type: 2 gives PHOTO_1, 4 gives PHOTO_2, any other slot gives PHOTO_3.
        // With all five base pages and three photos the order is name, meeting, photo 1, location,
        // photo 2, description, photo 3, height. With name, meeting and height plus two photos it
        // is name, meeting, photo 1, height, photo 2. Photo type k therefore appears only when at
        // least k photos exist.
        if (photosList.size() > 0) {
            int index = 2;
            for (int photoIndex = 0; photoIndex < 3 && photoIndex < photosList.size(); photoIndex++) {
                pageTypeList.add(index, index == 2 ? PAGE_TYPE_PHOTO_1 : (index == 4 ? PAGE_TYPE_PHOTO_2 : PAGE_TYPE_PHOTO_3));
                index += 2;
                if (index >= pageTypeList.size()) {
                    index = pageTypeList.size();
                }
            }
        }

        // Rotate the pages so that consecutive adapters start on different pages
        if (slidingIndex++ > 0) {
            // Moves the last page to the front slidingIndex times, then keeps going while the
            // front page equals the previous adapter's first page. Example: the second adapter
            // after a reset has slidingIndex 2, so [name, meeting, photo 1, height] becomes [photo
            // 1, height, name, meeting].
            for (int index = 0; index < slidingIndex || lastType == pageTypeList.get(0); index++) {
                pageTypeList.add(0, pageTypeList.remove(pageTypeList.size() - 1));
            }
        }
        // Once the counter passes this card's page count it restarts at 0, so the next adapter is
        // built without rotation.
        if (slidingIndex > pageTypeList.size()) {
            slidingIndex = 0;
        }

        // Remembered for the next constructor, whose loop rotates past this type.
        lastType = pageTypeList.get(0);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        switch (viewType) {
            case PAGE_TYPE_MEETING:
                v = vi.inflate(R.layout.view_row_meetings_page_meeting, parent, false);
                vh = new MeetingVH(v);
                break;
            case PAGE_TYPE_PHOTO_1:
                v = vi.inflate(R.layout.view_row_meetings_page_photo, parent, false);
                vh = new PhotoVH(v);
                break;
            case PAGE_TYPE_PHOTO_2:
                v = vi.inflate(R.layout.view_row_meetings_page_photo, parent, false);
                vh = new PhotoVH2(v);
                break;
            case PAGE_TYPE_PHOTO_3:
                v = vi.inflate(R.layout.view_row_meetings_page_photo, parent, false);
                vh = new PhotoVH3(v);
                break;
            case PAGE_TYPE_LOCATION:
                v = vi.inflate(R.layout.view_row_meetings_page_location, parent, false);
                vh = new LocationVH(v);
                break;
            case PAGE_TYPE_MEETING_DESC:
                v = vi.inflate(R.layout.view_row_meetings_page_meeting_desc, parent, false);
                vh = new MeetingDescriptionVH(v);
                break;
            case PAGE_TYPE_MEETING_HEIGHT:
                v = vi.inflate(R.layout.view_row_meetings_page_height, parent, false);
                vh = new HeightVH(v);
                break;
            case PAGE_TYPE_NAME:
            default:
                v = vi.inflate(R.layout.view_row_meetings_page_name, parent, false);
                vh = new NameVH(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NameVH) {
            NameVH vh = (NameVH) holder;
            setPageWidth(vh.root);
            ImageLoaderHelper.getInstance()
                    .setCircleAvatar(meeting.parentUser, vh.avatar, true, 0, 0, null,
                            true, 0, null, null, true);
            // The age is appended after a comma only when it is at least 18; below that, only the
            // name shows.
            vh.name.setText(meeting.parentUser.name + (meeting.parentUser.age >= 18 ? ", " + meeting.parentUser.age : ""));
            // Any gender value other than "M" shows the female label.
            vh.gender.setText("M".equals(meeting.parentUser.gender) ? R.string.str_search_settings_gender_male : R.string.str_search_settings_gender_female);
            vh.vaccinated.setVisibility(meeting.parentUser.isCovid19Vaccinated ? View.VISIBLE : View.INVISIBLE);
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    actionInterface.onProfileOpen((OtherUser) meeting.parentUser);
                }
            });
        } else if (holder instanceof MeetingVH) {
            MeetingVH vh = (MeetingVH) holder;
            setPageWidth(vh.root);
            // The criteria text is the wanted-sex label in lower case plus the age range, with an
            // empty string as the last format argument.
            vh.meeting.setText(String.format(ChocoApplication.getInstance()
                            .getString(R.string.str_other_user_profile_search_for),
                    ChocoApplication.getInstance().getString("M".equals(meeting.sexType) ?
                            R.string.str_other_user_profile_search_for_male :
                            R.string.str_other_user_profile_search_for_female).toLowerCase(),
                    String.valueOf(meeting.ageFrom),
                    String.valueOf(meeting.ageTo),
                    "")
            );
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    actionInterface.onProfileOpen((OtherUser) meeting.parentUser);
                }
            });
        } else if (holder instanceof PhotoVH) {
            PhotoVH vh = (PhotoVH) holder;
            setPageWidth(vh.root);
            // The image view is sized to the page so the view matches the pageWidth and pageHeight
            // passed to the loader.
            vh.photo.getLayoutParams().width = pageWidth;
            vh.photo.getLayoutParams().height = pageHeight;

            ImageLoaderHelper.getInstance().loadAndDisplayImage(photosList.get(vh.photoIndex).getImage640x480(),
                    vh.photo,
                    ImageLoaderHelper.getInstance().getDefaultResId(meeting.parentUser),
                    true,
                    0,
                    null,
                    null,
                    5,
                    pageWidth,
                    pageHeight);
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    // The full photosList and this holder's index go to the listener.
                    actionInterface.onPhotoClick((OtherUser) meeting.parentUser, photosList, vh.photoIndex);
                }
            });
        } else if (holder instanceof LocationVH) {
            LocationVH vh = (LocationVH) holder;
            setPageWidth(vh.root);
            // The country is added after a comma only when it is not empty.
            vh.city.setText(meeting.parentUser.cityName + (!meeting.parentUser.countryName.isEmpty() ? ", " + meeting.parentUser.countryName : ""));
            vh.distance.setText(distance);
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    actionInterface.onProfileOpen((OtherUser) meeting.parentUser);
                }
            });
        } else if (holder instanceof MeetingDescriptionVH) {
            MeetingDescriptionVH vh = (MeetingDescriptionVH) holder;
            setPageWidth(vh.root);
            vh.meetingDescription.setText(meeting.description);
            // A new Random on each bind, so the color can change every time the page is rebound.
            vh.meetingDescription.setTextColor(meetingsDescColorArray[new Random().nextInt(3)]);
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    actionInterface.onProfileOpen((OtherUser) meeting.parentUser);
                }
            });
        } else if (holder instanceof HeightVH) {
            HeightVH vh = (HeightVH) holder;
            setPageWidth(vh.root);
            vh.height.setText(String.format(ChocoApplication.getInstance().getString(R.string.str_my_profile_height_value), String.valueOf(meeting.parentUser.height)));
            vh.root.setOnClickListener(view -> {
                if (actionInterface != null) {
                    actionInterface.onProfileOpen((OtherUser) meeting.parentUser);
                }
            });
        }
    }

    /**
     * Requires the root's layout params to be MarginLayoutParams, or the cast throws. Every page
     * gets the same width, height and side margins.
     */
    private void setPageWidth(View root) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        params.width = pageWidth;
        params.height = pageHeight;
        params.leftMargin = sideMargin;
        params.rightMargin = sideMargin;
        root.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return pageTypeList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return pageTypeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it marks a slot rather than a page type.
        return position;
    }

    /**
     * Holds the name page's views, found by id and read only in onBindViewHolder.
     */
    public class NameVH extends RecyclerView.ViewHolder {

        ViewGroup root;
        AppCompatImageView avatar;
        TextView name;
        TextView gender;
        View vaccinated;

        public NameVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            avatar = (AppCompatImageView) itemView.findViewById(R.id.user_avatar);
            name = (TextView) itemView.findViewById(R.id.user_name);
            gender = (TextView) itemView.findViewById(R.id.user_gender);
            vaccinated = itemView.findViewById(R.id.user_vaccinated);
        }
    }

    public class MeetingVH extends RecyclerView.ViewHolder {

        ViewGroup root;
        TextView meeting;

        public MeetingVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            meeting = (TextView) itemView.findViewById(R.id.meeting_text);
        }
    }

    /**
     * Shows the photo at photoIndex; this base class serves PHOTO_1 with index 0, and the
     * subclasses change only the index.
     */
    public class PhotoVH extends RecyclerView.ViewHolder {

        int photoIndex = 0;
        ViewGroup root;
        AppCompatImageView photo;

        public PhotoVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            photo = (AppCompatImageView) itemView.findViewById(R.id.user_photo);
        }
    }

    public class PhotoVH2 extends PhotoVH {

        public PhotoVH2(View itemView) {
            super(itemView);
            photoIndex = 1;
        }
    }

    public class PhotoVH3 extends PhotoVH {

        public PhotoVH3(View itemView) {
            super(itemView);
            photoIndex = 2;
        }
    }

    public class LocationVH extends RecyclerView.ViewHolder {

        ViewGroup root;
        TextView city;
        TextView distance;

        public LocationVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            city = (TextView) itemView.findViewById(R.id.city_name);
            distance = (TextView) itemView.findViewById(R.id.distance);
        }
    }

    public class MeetingDescriptionVH extends RecyclerView.ViewHolder {

        ViewGroup root;
        TextView meetingDescription;

        public MeetingDescriptionVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            meetingDescription = (TextView) itemView.findViewById(R.id.meeting_desc);
        }
    }

    public class HeightVH extends RecyclerView.ViewHolder {

        ViewGroup root;
        TextView height;

        public HeightVH(View itemView) {
            super(itemView);
            root = (ViewGroup) itemView.findViewById(R.id.page_root);
            height = (TextView) itemView.findViewById(R.id.height_text);
        }
    }
}
