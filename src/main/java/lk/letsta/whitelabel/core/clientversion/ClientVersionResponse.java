/*
 * Holds client settings that Gson reads from a JSON response. A ClientVersionResponse wraps one
 * Settings object, which carries strings, nullable Boolean flags, lists of integers and an
 * ExtraContent holding a list of Tab entries. Each field's JSON key comes from its
 * @SerializedName, or from the field name where none is given. The accessors do not copy, validate
 * or default anything, so callers get exactly what was parsed or last set. Two Tab fields lack
 * @Expose and are set only through their setters when Gson honours that annotation.
 */
package lk.letsta.whitelabel.core.clientversion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lk.letsta.whitelabel.models.TabType;

public class ClientVersionResponse implements Serializable {

	/**
	 * Null when the response has no settings key, so callers must check it before calling any
	 * Settings getter.
	 */
	@Expose private Settings settings;

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	/**
	 * Non-static inner class, so creating one with new needs an enclosing ClientVersionResponse,
	 * for example response.new Settings(). The same holds one level further in for ExtraContent
	 * and Tab.
	 */
	public class Settings implements Serializable  {

		/**
		 * Keys are matched case-sensitively and are PascalCase here. If the server key changes,
		 * the annotation value must change, not the Java field name. A key missing from the JSON
		 * leaves its field null.
		 */
		@Expose @SerializedName("DashboardWelcomeMessage") 		private String dashboardWelcomeMessage;
		@Expose @SerializedName("WelcomeImage") 				private String welcomeImage;
		@Expose @SerializedName("WelcomeMessage") 				private String welcomeMessage;
		@Expose @SerializedName("WhiteLabelConfigurationVersion") private String whiteLabelConfigurationVersion;
		@Expose @SerializedName("WhiteLabelBaseURL") 			private String whiteLabelBaseURL;
		@Expose @SerializedName("WhiteLabelStagingBaseURL") 	private String whiteLabelStagingBaseURL;
		@Expose @SerializedName("WhiteLabelBoldFont") 			private String whiteLabelBoldFont;
		@Expose @SerializedName("WhiteLabelFlurryTokenID") 		private String whiteLabelFlurryTokenID;
		@Expose @SerializedName("WhiteLabelFormRequestURL") 	private String whiteLabelFormRequestURL;
		@Expose @SerializedName("WhiteLabelLoginButtonText") 	private String whiteLabelLoginButtonText;
		@Expose @SerializedName("WhiteLabelMixpanelTokenID") 	private String whiteLabelMixpanelTokenID;
		@Expose @SerializedName("WhiteLabelOrganizationImage") 	private String whiteLabelOrganizationImage;
		@Expose @SerializedName("WhiteLabelRegularFont") 		private String whiteLabelRegularFont;
		@Expose @SerializedName("WhiteLabelTermsAndConditions")	private String whiteLabelTermsAndConditions;
		@Expose @SerializedName("WhiteLabelTokenParamName") 	private String whiteLabelTokenParamName;
		@Expose @SerializedName("WhiteLabelUpdateURL") 			private String whiteLabelUpdateURL;
		@Expose @SerializedName("OrganizationID") 				private String organizationID;
		@Expose @SerializedName("TestOrganizationID") 			private String testOrganizationID;
		/**
		 * Unlike the keys around it, this one is snake_case. Keep the exact spelling, since a
		 * mismatch leaves extraContent null instead of failing.
		 */
		@Expose @SerializedName("extra_content") 				private ExtraContent extraContent;

		/**
		 * Boxed Booleans keep three states: true, false, and null for an absent key. Using one
		 * directly in an if or as a boolean argument unboxes it and throws NullPointerException
		 * when it is null. Compare with Boolean.TRUE.equals(...) or check for null first.
		 */
		@Expose @SerializedName("WhiteLabelNeedsValidation") 				private Boolean whiteLabelNeedsValidation;
		@Expose @SerializedName("WhiteLabelLocalizationEnabled") 			private Boolean whiteLabelLocalizationEnabled;
		@Expose @SerializedName("WhiteLabelShowBetaBadge") 					private Boolean whiteLabelShowBetaBadge;
		@Expose @SerializedName("WhiteLabelShowOrganizationBackground") 	private Boolean whiteLabelShowOrganizationBackground;
		@Expose @SerializedName("WhiteLabelShowTermsOfUse") 				private Boolean whiteLabelShowTermsOfUse;
		@Expose @SerializedName("WhiteLabelEnableSharingImages")			private Boolean whiteLabelEnableSharingImages;
		@Expose @SerializedName("WhiteLabelEnableSharingVideos")			private Boolean whiteLabelEnableSharingVideos;
		@Expose @SerializedName("WhiteLabelEnableSharingLocation")			private Boolean whiteLabelEnableSharingLocation;

		/**
		 * Each color arrives as a JSON array of numbers; for example, [10, 20, 30] becomes a List
		 * of three Integers. Nothing here checks the list's length or what each position means, so
		 * readers must check the size before indexing.
		 */
		@Expose @SerializedName("BaseAppColor") 						private List<Integer> baseAppColor;
		@Expose @SerializedName("BaseAppOrganizationCellColor1") 		private List<Integer> baseAppOrganizationCellColor1;
		@Expose @SerializedName("BaseAppOrganizationCellColor2") 		private List<Integer> baseAppOrganizationCellColor2;
		@Expose @SerializedName("BaseAppOrganizationCellColor3") 		private List<Integer> baseAppOrganizationCellColor3;
		@Expose @SerializedName("BaseAppOrganizationCellColor4") 		private List<Integer> baseAppOrganizationCellColor4;
		@Expose @SerializedName("BaseAppOrganizationCellColor5") 		private List<Integer> baseAppOrganizationCellColor5;
		@Expose @SerializedName("BaseAppOrganizationCellColor6") 		private List<Integer> baseAppOrganizationCellColor6;
		@Expose @SerializedName("BaseAppSecondaryColor") 				private List<Integer> baseAppSecondaryColor;

		/**
		 * Getters from here on return the stored reference itself. A caller that changes a
		 * returned List therefore changes this Settings object too.
		 */
		public String getWhiteLabelConfigurationVersion() {
			return whiteLabelConfigurationVersion;
		}

		public void setWhiteLabelConfigurationVersion(String whiteLabelConfigurationVersion) {
			this.whiteLabelConfigurationVersion = whiteLabelConfigurationVersion;
		}

		public String getWelcomeMessage() {
			return welcomeMessage;
		}

		public void setWelcomeMessage(String welcomeMessage) {
			this.welcomeMessage = welcomeMessage;
		}

		/**
		 * Returns the boxed value, so the result can be null, as described at the Boolean fields.
		 */
		public Boolean isWhiteLabelLocalizationEnabled() {
			return whiteLabelLocalizationEnabled;
		}

		public void setWhiteLabelLocalizationEnabled(Boolean whiteLabelLocalizationEnabled) {
			this.whiteLabelLocalizationEnabled = whiteLabelLocalizationEnabled;
		}

		public String getWhiteLabelBaseURL() {
			return whiteLabelBaseURL;
		}

		public void setWhiteLabelBaseURL(String whiteLabelBaseURL) {
			this.whiteLabelBaseURL = whiteLabelBaseURL;
		}

		public String getWhiteLabelStagingBaseURL() {
			return whiteLabelStagingBaseURL;
		}

		public void setWhiteLabelStagingBaseURL(String whiteLabelStagingBaseURL) {
			this.whiteLabelStagingBaseURL = whiteLabelStagingBaseURL;
		}

		public ExtraContent getExtraContent() {
			return extraContent;
		}

		public void setExtraContent(ExtraContent extraContent) {
			this.extraContent = extraContent;
		}

		/**
		 * This get-prefixed accessor and isWhiteLabelEnableSharingImages further down read the
		 * same field, so they always agree. The videos and location flags have the same pairing.
		 */
		public Boolean getWhiteLabelEnableSharingImages() {
			return whiteLabelEnableSharingImages;
		}

		public void setWhiteLabelEnableSharingImages(Boolean whiteLabelEnableSharingImages) {
			this.whiteLabelEnableSharingImages = whiteLabelEnableSharingImages;
		}

		public Boolean getWhiteLabelEnableSharingVideos() {
			return whiteLabelEnableSharingVideos;
		}

		public void setWhiteLabelEnableSharingVideos(Boolean whiteLabelEnableSharingVideos) {
			this.whiteLabelEnableSharingVideos = whiteLabelEnableSharingVideos;
		}

		public Boolean getWhiteLabelEnableSharingLocation() {
			return whiteLabelEnableSharingLocation;
		}

		public void setWhiteLabelEnableSharingLocation(Boolean whiteLabelEnableSharingLocation) {
			this.whiteLabelEnableSharingLocation = whiteLabelEnableSharingLocation;
		}

		/**
		 * Returns null, not an empty list, when BaseAppColor was absent from the JSON.
		 */
		public List<Integer> getBaseAppColor() {
			return baseAppColor;
		}

		public void setBaseAppColor(List<Integer> baseAppColor) {
			this.baseAppColor = baseAppColor;
		}

		public List<Integer> getBaseAppOrganizationCellColor1() {
			return baseAppOrganizationCellColor1;
		}

		public void setBaseAppOrganizationCellColor1(List<Integer> baseAppOrganizationCellColor1) {
			this.baseAppOrganizationCellColor1 = baseAppOrganizationCellColor1;
		}

		public List<Integer> getBaseAppOrganizationCellColor2() {
			return baseAppOrganizationCellColor2;
		}

		public void setBaseAppOrganizationCellColor2(List<Integer> baseAppOrganizationCellColor2) {
			this.baseAppOrganizationCellColor2 = baseAppOrganizationCellColor2;
		}

		public List<Integer> getBaseAppOrganizationCellColor3() {
			return baseAppOrganizationCellColor3;
		}

		public void setBaseAppOrganizationCellColor3(List<Integer> baseAppOrganizationCellColor3) {
			this.baseAppOrganizationCellColor3 = baseAppOrganizationCellColor3;
		}

		public List<Integer> getBaseAppOrganizationCellColor4() {
			return baseAppOrganizationCellColor4;
		}

		public void setBaseAppOrganizationCellColor4(List<Integer> baseAppOrganizationCellColor4) {
			this.baseAppOrganizationCellColor4 = baseAppOrganizationCellColor4;
		}

		public List<Integer> getBaseAppOrganizationCellColor5() {
			return baseAppOrganizationCellColor5;
		}

		public void setBaseAppOrganizationCellColor5(List<Integer> baseAppOrganizationCellColor5) {
			this.baseAppOrganizationCellColor5 = baseAppOrganizationCellColor5;
		}

		public List<Integer> getBaseAppOrganizationCellColor6() {
			return baseAppOrganizationCellColor6;
		}

		public void setBaseAppOrganizationCellColor6(List<Integer> baseAppOrganizationCellColor6) {
			this.baseAppOrganizationCellColor6 = baseAppOrganizationCellColor6;
		}

		public List<Integer> getBaseAppSecondaryColor() {
			return baseAppSecondaryColor;
		}

		public void setBaseAppSecondaryColor(List<Integer> baseAppSecondaryColor) {
			this.baseAppSecondaryColor = baseAppSecondaryColor;
		}

		public String getDashboardWelcomeMessage() {
			return dashboardWelcomeMessage;
		}

		public void setDashboardWelcomeMessage(String dashboardWelcomeMessage) {
			this.dashboardWelcomeMessage = dashboardWelcomeMessage;
		}

		/**
		 * Stored as text. Gson also accepts a JSON number under this key and stores its string
		 * form, so a number 42 becomes "42".
		 */
		public String getOrganizationID() {
			return organizationID;
		}

		public void setOrganizationID(String organizationID) {
			this.organizationID = organizationID;
		}

		public String getTestOrganizationID() {
			return testOrganizationID;
		}

		public void setTestOrganizationID(String testOrganizationID) {
			this.testOrganizationID = testOrganizationID;
		}

		public String getWelcomeImage() {
			return welcomeImage;
		}

		public void setWelcomeImage(String welcomeImage) {
			this.welcomeImage = welcomeImage;
		}

		public String getWhiteLabelBoldFont() {
			return whiteLabelBoldFont;
		}

		public void setWhiteLabelBoldFont(String whiteLabelBoldFont) {
			this.whiteLabelBoldFont = whiteLabelBoldFont;
		}

		public String getWhiteLabelFlurryTokenID() {
			return whiteLabelFlurryTokenID;
		}

		public void setWhiteLabelFlurryTokenID(String whiteLabelFlurryTokenID) {
			this.whiteLabelFlurryTokenID = whiteLabelFlurryTokenID;
		}

		public String getWhiteLabelFormRequestURL() {
			return whiteLabelFormRequestURL;
		}

		public void setWhiteLabelFormRequestURL(String whiteLabelFormRequestURL) {
			this.whiteLabelFormRequestURL = whiteLabelFormRequestURL;
		}

		public String getWhiteLabelLoginButtonText() {
			return whiteLabelLoginButtonText;
		}

		public void setWhiteLabelLoginButtonText(String whiteLabelLoginButtonText) {
			this.whiteLabelLoginButtonText = whiteLabelLoginButtonText;
		}

		public String getWhiteLabelMixpanelTokenID() {
			return whiteLabelMixpanelTokenID;
		}

		public void setWhiteLabelMixpanelTokenID(String whiteLabelMixpanelTokenID) {
			this.whiteLabelMixpanelTokenID = whiteLabelMixpanelTokenID;
		}

		public String getWhiteLabelOrganizationImage() {
			return whiteLabelOrganizationImage;
		}

		public void setWhiteLabelOrganizationImage(String whiteLabelOrganizationImage) {
			this.whiteLabelOrganizationImage = whiteLabelOrganizationImage;
		}

		public String getWhiteLabelRegularFont() {
			return whiteLabelRegularFont;
		}

		public void setWhiteLabelRegularFont(String whiteLabelRegularFont) {
			this.whiteLabelRegularFont = whiteLabelRegularFont;
		}

		public String getWhiteLabelTermsAndConditions() {
			return whiteLabelTermsAndConditions;
		}

		public void setWhiteLabelTermsAndConditions(String whiteLabelTermsAndConditions) {
			this.whiteLabelTermsAndConditions = whiteLabelTermsAndConditions;
		}

		public String getWhiteLabelTokenParamName() {
			return whiteLabelTokenParamName;
		}

		public void setWhiteLabelTokenParamName(String whiteLabelTokenParamName) {
			this.whiteLabelTokenParamName = whiteLabelTokenParamName;
		}

		public String getWhiteLabelUpdateURL() {
			return whiteLabelUpdateURL;
		}

		public void setWhiteLabelUpdateURL(String whiteLabelUpdateURL) {
			this.whiteLabelUpdateURL = whiteLabelUpdateURL;
		}

		/**
		 * Like the other is-prefixed Boolean getters, this can return null, which the name does
		 * not suggest.
		 */
		public Boolean isWhiteLabelNeedsValidation() {
			return whiteLabelNeedsValidation;
		}

		public void setWhiteLabelNeedsValidation(Boolean whiteLabelNeedsValidation) {
			this.whiteLabelNeedsValidation = whiteLabelNeedsValidation;
		}

		public Boolean isWhiteLabelShowBetaBadge() {
			return whiteLabelShowBetaBadge;
		}

		public void setWhiteLabelShowBetaBadge(Boolean whiteLabelShowBetaBadge) {
			this.whiteLabelShowBetaBadge = whiteLabelShowBetaBadge;
		}

		public Boolean isWhiteLabelShowOrganizationBackground() {
			return whiteLabelShowOrganizationBackground;
		}

		public void setWhiteLabelShowOrganizationBackground(Boolean whiteLabelShowOrganizationBackground) {
			this.whiteLabelShowOrganizationBackground = whiteLabelShowOrganizationBackground;
		}

		public Boolean isWhiteLabelShowTermsOfUse() {
			return whiteLabelShowTermsOfUse;
		}

		public void setWhiteLabelShowTermsOfUse(Boolean whiteLabelShowTermsOfUse) {
			this.whiteLabelShowTermsOfUse = whiteLabelShowTermsOfUse;
		}

		/**
		 * Reads the same field as getWhiteLabelEnableSharingImages, so callers may use either one.
		 */
		public Boolean isWhiteLabelEnableSharingImages() {
			return whiteLabelEnableSharingImages;
		}

		public Boolean isWhiteLabelEnableSharingVideos() {
			return whiteLabelEnableSharingVideos;
		}

		public Boolean isWhiteLabelEnableSharingLocation() {
			return whiteLabelEnableSharingLocation;
		}

		/**
		 * Holds what is parsed from the JSON object under extra_content. Its tabs key is simply
		 * the field name.
		 */
		public class ExtraContent implements Serializable {

			/**
			 * Null when the key is absent and empty when the JSON array is empty. Entries keep the
			 * order of the JSON array.
			 */
			@Expose private List<Tab> tabs;

			public List<Tab> getTabs() {
				return tabs;
			}

			public void setTabs(List<Tab> tabs) {
				this.tabs = tabs;
			}

			public class Tab implements Serializable {

				@Expose private String title;
				@Expose private String icon;
				/**
				 * Gson maps the JSON string onto a TabType constant by name. A value matching no
				 * constant gives null rather than an error, so code that switches on getType must
				 * handle null.
				 */
				@Expose private TabType type;
				/**
				 * url and html are both optional strings. Nothing here requires exactly one of
				 * them to be set, so readers should handle either or both being null.
				 */
				@Expose private String url;
				@Expose private String html;
				/**
				 * Primitive int, so it reads 0 until setIndex is called. That default cannot be
				 * told apart from a real first position.
				 */
				private int index;
				/**
				 * Boxed, unlike index, so null can mean no resource has been assigned yet.
				 */
				private Integer iconResource;

				public String getTitle() {
					return title;
				}

				public void setTitle(String title) {
					this.title = title;
				}

				public String getIcon() {
					return icon;
				}

				public void setIcon(String icon) {
					this.icon = icon;
				}

				public TabType getType() {
					return type;
				}

				public void setType(TabType type) {
					this.type = type;
				}

				/**
				 * Returns 0 for any tab whose index was never set, such as a freshly parsed one.
				 */
				public int getIndex() {
					return index;
				}

				public void setIndex(int index) {
					this.index = index;
				}

				public String getUrl() {
					return url;
				}

				public void setUrl(String url) {
					this.url = url;
				}


				public String getHtml() {
					return html;
				}

				public void setHtml(String html) {
					this.html = html;
				}

				/**
				 * Accepts null, which clears a previously assigned resource.
				 */
				public void setIconResource(Integer iconResource){
					this.iconResource = iconResource;
				}

				public Integer getIconResource(){
					return iconResource;
				}
			}
		}
	}
}
