// Stand-in for Realm's io.realm.RealmConfiguration: the in-memory store has no file and no schema to migrate.
package io.realm;

public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        /** A schema migration never arises in memory, so there is never anything to delete. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
