package ru.beltabex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

/**
 * A photo of a user's album. Rows are kept per owner (userUid) by AbstractUser.saveUser. The URL
 * may be a template holding SIZE_PLACEHOLDER, replaced with the size the view needs.
 */
@Table(name = "photo", id = "_id")
public class Photo extends Model {
	public static final String SIZE_PLACEHOLDER = "{size}";

	// the server's photo id
	@Column(name = "photoId")
	public int id;

	@Column(name = "photoUrl")
	public String photoUrl;

	/**
	 * Indexed for lookups of one owner's photos.
	 */
	@Column(name = "userUid", index = true)
	public long userUid;

	public void setUrl(String url) {
		photoUrl = url;
	}

	/**
	 * Null when there is no URL. For example, "p/{size}.jpg" becomes "p/640x480.jpg".
	 */
	public String getImage640x480() {
		return photoUrl == null ? null : photoUrl.replace(SIZE_PLACEHOLDER, "640x480");
	}
}
