// Stand-in for ActionBar-PullToRefresh's Options (the library is not served).
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    /** How far to pull, as a fraction of the layout's height, before a refresh starts. */
    public float refreshScrollDistance = 0.5f;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options mOptions = new Options();

        public Builder scrollDistance(float distance) {
            mOptions.refreshScrollDistance = distance;
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
