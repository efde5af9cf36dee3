// Stand-in of the host platform: the language of a request.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always gives zh_CN in this stub, whatever the request, unlike the platform, which gives the
     * current request's language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
