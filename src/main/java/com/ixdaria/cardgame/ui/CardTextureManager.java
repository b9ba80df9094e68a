/*
 * Loads card face and card back textures from image assets and keeps them for renderers. Asset
 * paths come from the user's chosen face set and back name in the key-value store, with defaults
 * when unset, plus a scale picked from the display size. Face textures are cached per card,
 * created on first load and reloaded into the same Texture objects later. The constructor loads
 * the back texture and listens for shared-preference changes. A change of face set then reloads
 * every cached face, and a change of back reloads the back.
 */
package com.ixdaria.cardgame.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.Card;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manages textures for all cards in a deck. Responsible for loading any textures needed 
 * for rendering cards.
 *
 */
public class CardTextureManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private Context context;
	private TextureLoader textureLoader;
	private AppKeyValueStore appKeyValueStore;
	/**
	 * Grows as loadCardTextures meets new cards and is never cleared here. Its keys are exactly
	 * the cards reloaded when the face set changes, and lookups rely on Card's equals and
	 * hashCode.
	 */
	private Map<Card, Texture> cardFaceTexturesByCard;
	/**
	 * Null until the first loadCardBackTexture call; after that the same object is reloaded rather
	 * than replaced.
	 */
	private Texture cardBackTexture;
	
	public CardTextureManager() {
		super();
		
		DependencyInjector.registerObject(this);
		DependencyInjector.requestInjection(this, "AndroidContext", "context");
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, TextureLoader.class);
		cardFaceTexturesByCard = new HashMap<Card, Texture>();
		
		// Reads the key-value store and uses the texture loader, so the injections requested above
		// must already be in place. As the first load, it creates the back texture instead of
		// updating one.
		loadCardBackTexture();
		
		// register objects for receiving settings changed notifications
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}
	
	private static final String cardFaceSetNameKey = "ASCardFaceSetNameKey";
	private static final String cardFaceSetNameDefault = "v3";
	
	private static final String cardBackNameKey = "ASCardBackNameKey";
	private static final String cardBackNameDefault = "1";
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only cards already in the cache are reloaded; cards never passed to loadCardTextures are
		// unaffected. The key set is copied into a list so the loop iterates a snapshot, not the
		// map itself. Keys other than the two known ones are ignored.
		if (cardFaceSetNameKey.equals(key)) {
			// card set has changed. reload all card textures.
			List<Card> cards = new ArrayList<Card>(cardFaceTexturesByCard.keySet());
			this.loadCardTextures(cards);
		} else if (cardBackNameKey.equals(key)) {
			this.loadCardBackTexture();
		}
	}
	
	/**
	 * Returns null for a card whose texture has not been loaded yet.
	 */
	public Texture getCardFaceTexture(Card card) {
		return cardFaceTexturesByCard.get(card);
	}
	
	public Texture getCardBackTexture() {
		return cardBackTexture;
	}
	
	public String getCardFaceAssetPath(final String faceSetName, int scaleFactor, final Card card) {
		final String scaleExt = (scaleFactor == 1 ? "" : String.format(Locale.US, "x%d", scaleFactor));
		final String retinaExt = (scaleFactor == 1 ? "" : String.format(Locale.US, "@%dx", scaleFactor));
		return String.format("%s-%s%s%s.png", String.format("libCardGameUI/images/cards/fronts/%s%s/%s", faceSetName, scaleExt, faceSetName), card.getSuit().letterString().toLowerCase(Locale.US), card.getRank().stringValue().toLowerCase(Locale.US), retinaExt);
	}
	
	public int getTextureScale(final String setName) {
		// scale is chosen from the smaller side of the display
		final DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics();
		// This is the smaller of height and width. A 1080x1920 display gives 1080 and scale 4,
		// 720x1280 gives 720 and scale 2, and anything under 400 gives scale 1. The set name does
		// not affect the result.
		final int largestSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
		if (largestSide < 400) {
			return 1;
		} else if (largestSide < 800) {
			return 2;
		} else {
			return 4;
		}
	}
	
	/**
	 * Load (or reload) textures for all cards in <code>cards</code>.
	 * 
	 * Cards that already have a texture get it updated instead of a new one being created.
	 * 
	 * @param cards the cards for which to load textures.
	 * 
	 */
	public void loadCardTextures(List<Card> cards) {
		// A missing key falls back to the default face set name.
		String nameOfSelectedCardSet = appKeyValueStore.getString(cardFaceSetNameKey);
		if (nameOfSelectedCardSet == null) {
			nameOfSelectedCardSet = cardFaceSetNameDefault;
		}
		int scaleFactor = getTextureScale(nameOfSelectedCardSet);
		// Scale 1 uses an unsuffixed folder and file name; other scales add xN to the folder and
		// @Nx to the file, matching getCardFaceAssetPath.
		final String scaleExt = (scaleFactor == 1 ? "" : String.format(Locale.US, "x%d", scaleFactor));
		final String retinaExt = (scaleFactor == 1 ? "" : String.format(Locale.US, "@%dx", scaleFactor));
		final String imagesfilename = String.format("libCardGameUI/images/cards/fronts/%s%s/%s", nameOfSelectedCardSet, scaleExt, nameOfSelectedCardSet);

		for (Card card : cards) {
			final String rank = card.getRankString();
			final String suit = card.getSuit().letterString();
			final String cardImageFileName = String.format("%s-%s%s%s.png", imagesfilename, suit.toLowerCase(Locale.US), rank.toLowerCase(Locale.US), retinaExt);
			
			// A new card gets a fresh texture named from its rank and suit. A cached card has its
			// existing Texture reloaded from the new path, so references already returned by
			// getCardFaceTexture remain the objects in use.
			if (!this.cardFaceTexturesByCard.containsKey(card)) {
				final Texture texture = textureLoader.loadTextureFromImageAsset(cardImageFileName, "cardFace-" + rank + suit, null);
				this.cardFaceTexturesByCard.put(card, texture);
			} else {
				final Texture existingTexture = cardFaceTexturesByCard.get(card);
				textureLoader.updateTextureWithImageAsset(existingTexture, cardImageFileName, null);
			}
		}
	}
	
	private void loadCardBackTexture() {
		String cardBackName = appKeyValueStore.getString(cardBackNameKey);
		if (cardBackName == null) {
			cardBackName = cardBackNameDefault;
		}
		final String cardBackFileName = String.format("libCardGameUI/images/cards/backs/CardBack-%s.png", cardBackName);
		
		// The first call creates the texture. Later calls, such as after a back preference change,
		// load the new image into the same object instead of replacing the reference.
		if (cardBackTexture == null) {
			this.cardBackTexture = textureLoader.loadTextureFromImageAsset(cardBackFileName, "cardBack", null);
		} else {
			textureLoader.updateTextureWithImageAsset(cardBackTexture, cardBackFileName, null);
		}
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setTextureLoader(TextureLoader textureLoader) {
		this.textureLoader = textureLoader;
	}
	
	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}
}
