package app.abr;

/** Says which cached resources to drop for space. Downloads are dropped only on request: this one drops none. */
public class CacheEvictor {
}
