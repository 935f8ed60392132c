/*
 * Turns a music library into a sectioned list model for one of six views chosen by MODE. Each
 * branch hands IndexPathItem a copy of a source list together with a delegate that names each
 * item's section and gives its identifier, then wraps the items in an IndexPathModel. The
 * favorites and full-library views use the static factory. The per-album and per-artist views use
 * the constructor, with a block that supplies the object for each section header. Only the album
 * and artist title views read entityName, and only the favorites view reads
 * favoriteRemoteIdentifiers.
 */
package de.ixvara.tinnitracks.utils;

import android.content.Context;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathItem;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.models.MusicLibraryModel;
import de.ixvara.tinnitracks.models.MusicTrack;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class MusicLibaryUtils {
    public enum MODE {
        FAVORITES,
        ARTISTS,
        ALBUMS,
        TITLES,
        ARTIST_TITLES,
        ALBUM_TITLES
    }

    /**
     * mode must not be null, since switching on a null enum throws NullPointerException.
     */
    public static IndexPathModel indexPathModelFromLibraryModel(final Context context, MusicLibraryModel libraryModel, MODE mode, String entityName, List<String> favoriteRemoteIdentifiers) {
        IndexPathModel indexPathModel = null;

        switch (mode){
            case FAVORITES: {
                // All filtered tracks share one section, named by the localized favorites string
                // whatever the item or section index.
                List<MusicTrack> favorites = libraryModel.getFilteredTitlesWithRemoteIdentifiers(favoriteRemoteIdentifiers);

                indexPathModel = IndexPathModel.indexPathModelWithItems(IndexPathItem.indexPathItemsWithUserItems(new ArrayList<>(favorites), new IndexPathItem.Delegate() {
                    @Override
                    public String sectionNameBlock(Object item, Integer section) {
                        return LanguageUtils.getLocalizedString(context, R.string.LIST_SECTION_FAVORITES);
                    }

                    @Override
                    public Object identifierBlock(Object item, Integer section) {
                        MusicTrack libraryItem = (MusicTrack)item;
                        String identifier = libraryItem.getRemoteIdentifier();
                        return identifier;
                    }
                }));

                break;
            }
            case TITLES: {
                List<MusicTrack> titles = libraryModel.getTitles();

                // Items go into the A–Z sections by their upper-cased display name, compared with
                // this shared collator, with "#" passed as the fallback section name.
                final Collator compareOpts = MusicTrackUtils.stringValueCompareOptions();
                final List<String> sectionNames = IndexPathItem.getIndexPathItemCharactersAZ();

                indexPathModel = IndexPathModel.indexPathModelWithItems(IndexPathItem.indexPathItemsWithUserItems(new ArrayList<>(titles), new IndexPathItem.Delegate() {
                    @Override
                    public String sectionNameBlock(Object item, Integer section) {
                        MusicTrack libraryItem = (MusicTrack) item;
                        String displayName = libraryItem.getTitle();
                        // toUpperCase() here uses the default locale, so the letters compared
                        // against the section list can depend on the device language.
                        String sectionName = IndexPathItem.getIndexPathItemSectionNameByFirstCharacter(displayName.toUpperCase(), sectionNames,
                                "#", compareOpts);
                        return sectionName;
                    }

                    @Override
                    public Object identifierBlock(Object item, Integer section) {
                        MusicTrack libraryItem = (MusicTrack)item;
                        String identifier = libraryItem.getRemoteIdentifier();
                        return identifier;
                    }
                }));

                // Sets the section order from the same A–Z list used for naming, so section names
                // and their order come from one list.
                indexPathModel.setSectionNameOrder(sectionNames);
                break;
            }
            // Same A–Z scheme as TITLES, keyed on album name.
            case ALBUMS: {
                List<MusicAlbum> albums = libraryModel.getAlbums();

                final Collator compareOpts = MusicTrackUtils.stringValueCompareOptions();
                final List<String> sectionNames = IndexPathItem.getIndexPathItemCharactersAZ();

                indexPathModel = IndexPathModel.indexPathModelWithItems(IndexPathItem.indexPathItemsWithUserItems(new ArrayList<>(albums), new IndexPathItem.Delegate() {
                    @Override
                    public String sectionNameBlock(Object item, Integer section) {
                        MusicAlbum album = (MusicAlbum) item;
                        String displayName = album.getName();
                        String sectionName = IndexPathItem.getIndexPathItemSectionNameByFirstCharacter(displayName.toUpperCase(), sectionNames,
                                "#", compareOpts);
                        return sectionName;
                    }

                    @Override
                    public Object identifierBlock(Object item, Integer section) {
                        MusicAlbum album = (MusicAlbum)item;
                        // Albums and artists are identified by name, while tracks use their remote
                        // identifier, so two albums with the same name share an identifier.
                        String identifier = album.getName();
                        return identifier;
                    }
                }));

                indexPathModel.setSectionNameOrder(sectionNames);
                break;
            }
            case ARTISTS: {
                List<MusicArtist> artists = libraryModel.getArtists();

                final Collator compareOpts = MusicTrackUtils.stringValueCompareOptions();
                final List<String> sectionNames = IndexPathItem.getIndexPathItemCharactersAZ();

                indexPathModel = IndexPathModel.indexPathModelWithItems(IndexPathItem.indexPathItemsWithUserItems(new ArrayList<>(artists), new IndexPathItem.Delegate() {
                    @Override
                    public String sectionNameBlock(Object item, Integer section) {
                        MusicArtist artist = (MusicArtist) item;
                        String displayName = artist.getName();
                        String sectionName = IndexPathItem.getIndexPathItemSectionNameByFirstCharacter(displayName.toUpperCase(), sectionNames,
                                "#", compareOpts);
                        return sectionName;
                    }

                    @Override
                    public Object identifierBlock(Object item, Integer section) {
                        MusicArtist libraryArtist = (MusicArtist)item;
                        String identifier = libraryArtist.getName();
                        return identifier;
                    }
                }));

                indexPathModel.setSectionNameOrder(sectionNames);
                break;
            }
            case ALBUM_TITLES : {
                // An unknown album name gives null here; the item list is then empty.
                MusicAlbum album = libraryModel.getAlbumsByName().get(entityName);

                List<IndexPathItem> indexPathItems = IndexPathItem.indexPathItemsWithUserItems(
                        (album != null ? new ArrayList<>(album.getTracks()) : new ArrayList<>()),
                        new IndexPathItem.Delegate() {
                            @Override
                            public String sectionNameBlock(Object item, Integer section) {
                                MusicTrack libraryItem = (MusicTrack) item;
                                // Tracks are grouped by the album name stored on each track.
                                return libraryItem.getAlbum();
                            }

                            @Override
                            public Object identifierBlock(Object item, Integer section) {
                                MusicTrack libraryItem = (MusicTrack) item;
                                return libraryItem.getRemoteIdentifier();
                            }
                        });

                // Every section, whatever its index, gets this same album as its header item; that
                // item is null when the album was not found.
                final MusicAlbum finalAlbum = album;

                indexPathModel = new IndexPathModel(
                    indexPathItems,
                    new IndexPathModel.SectionItemBlock() {
                        @Override
                        public Object block(int section, String sectionName, List<IndexPathItem> sectionRows) {
                            return finalAlbum;
                        }
                    }
                );
                break;
            }
            case ARTIST_TITLES : {
                MusicArtist artist = libraryModel.getArtistsByName().get(entityName);

                // Both lists are final so that the anonymous block below can read albums when the
                // model later asks for a section's header.
                final List<MusicTrack> tracks = new ArrayList<>();
                final List<MusicAlbum> albums = new ArrayList<>();

                // Tracks are gathered album by album, in the order artist.getAlbums() returned; an
                // unknown artist yields no tracks and no albums.
                if (artist != null){
                    albums.addAll(artist.getAlbums());
                    for (MusicAlbum album : albums){
                        tracks.addAll(album.getTracks());
                    }
                }

                List<IndexPathItem> indexPathItems = IndexPathItem.indexPathItemsWithUserItems(
                        new ArrayList<>(tracks),
                        new IndexPathItem.Delegate() {
                            @Override
                            public String sectionNameBlock(Object item, Integer section) {
                                MusicTrack libraryItem = (MusicTrack) item;
                                return libraryItem.getAlbum();
                            }

                            @Override
                            public Object identifierBlock(Object item, Integer section) {
                                MusicTrack libraryItem = (MusicTrack) item;
                                return libraryItem.getRemoteIdentifier();
                            }
                        });

                indexPathModel = new IndexPathModel(
                        indexPathItems,
                        new IndexPathModel.SectionItemBlock() {
                            @Override
                            public Object block(int section, String sectionName, List<IndexPathItem> sectionRows) {
                                // The header is taken by section index from the artist's album
                                // list, so section i must correspond to the i-th album. This holds
                                // only if the model numbers sections in the order their album
                                // names first appear, which matches that list.
                                return albums.get(section);
                            }
                        }
                );
                break;
            }
            // No MODE constant reaches this branch; from here the method would return null.
            default: {
                // nothing
            }
        }
        return indexPathModel;
    }
}
