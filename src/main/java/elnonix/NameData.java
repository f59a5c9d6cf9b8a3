/*
 * Singleton holding fixed sample data: ten first names, ten last names, and a map from short
 * permission words to canonical permission names. All three are built once in the static
 * initializer and returned as the same instances on every call.
 */
package elnonix;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.JvmName;

public final class NameData {
   public static final NameData INSTANCE;
   /**
    * Ten entries in the order written, from Alice to Julia; LAST_NAMES likewise holds ten, from
    * Smith to Moore.
    */
   private static final List<String> FIRST_NAMES;
   private static final List<String> LAST_NAMES;
   /**
    * Keys are compact lowercase words and values are the canonical names. Several keys share a
    * value: "mic" and "microphone" both give "microphone", and "media" and "photos" both give
    * "photos". Joined keys map to hyphenated values, as in "photosadd" to "photos-add". Map.get
    * returns null for a word that is not listed.
    */
   private static final Map<String, String> PERMISSION_ALIASES;

   static {
      INSTANCE = new NameData();
      String[] names = new String[]{"Alice", "Bob", "Charlie", "Diana", "Ethan", "Fiona", "George", "Hannah", "Ivan", "Julia"};
      FIRST_NAMES = CollectionsKt.listOf(names);
      // The names array is reused here, so FIRST_NAMES must already have been built from the first
      // array before this reassignment.
      names = new String[]{"Smith", "Johnson", "Williams", "Brown", "Jones", "Garcia", "Miller", "Davis", "Wilson", "Moore"};
      LAST_NAMES = CollectionsKt.listOf(names);
      Pair[] aliases = new Pair[]{TuplesKt.to("all", "all"), TuplesKt.to("camera", "camera"), TuplesKt.to("microphone", "microphone"), TuplesKt.to("mic", "microphone"), TuplesKt.to("photos", "photos"), TuplesKt.to("media", "photos"), TuplesKt.to("photosadd", "photos-add"), TuplesKt.to("contacts", "contacts"), TuplesKt.to("contactslimited", "contacts-limited"), TuplesKt.to("calendar", "calendar"), TuplesKt.to("location", "location"), TuplesKt.to("locationalways", "location-always"), TuplesKt.to("medialibrary", "media-library"), TuplesKt.to("motion", "motion"), TuplesKt.to("reminders", "reminders"), TuplesKt.to("siri", "siri")};
      PERMISSION_ALIASES = MapsKt.mapOf(aliases);
   }

   private NameData() {
   }

   @JvmName(
      name = "getFirstNames"
   )
   public final List<String> getFirstNames() {
      return FIRST_NAMES;
   }

   @JvmName(
      name = "getLastNames"
   )
   public final List<String> getLastNames() {
      return LAST_NAMES;
   }

   @JvmName(
      name = "getPermissionAliases"
   )
   public final Map<String, String> getPermissionAliases() {
      return PERMISSION_ALIASES;
   }
}
