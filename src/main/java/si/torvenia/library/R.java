package si.torvenia.library;

public final class R {

    public static final class xml {
        public static final int dummy=0x7f06000b;
    };
};
