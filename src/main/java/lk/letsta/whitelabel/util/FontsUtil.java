package lk.letsta.whitelabel.util;

/**
 * Fonts shipped in assets, for Calligraphy to apply.
 */
public class FontsUtil {

    public enum Font {
        STAG_SANS_LIGHT("fonts/StagSans-Light.otf");

        private final String value;

        Font(String value) {
            this.value = value;
        }

        /**
         * The font's path inside assets.
         */
        public String getValue() {
            return value;
        }
    }
}
