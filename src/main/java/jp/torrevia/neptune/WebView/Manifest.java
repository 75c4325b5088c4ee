package jp.torrevia.neptune.WebView;

public final class Manifest {

    public static final class permission {

        /**
         * Permission name constant under the jp.torrevia.neptune namespace; kept as a plain string.
         */
        public static final String C2D_MESSAGE = "jp.torrevia.neptune.permission.C2D_MESSAGE";
    }
}
