/*
 * Holds one node of the push settings tree: a key, title and description, an optional list of
 * subscriptions and an optional map of named child groups. Every field is fixed at construction
 * except selectedCount, which can change and takes no part in equals, hashCode or toString. The
 * constructor keeps the passed map itself, so code that puts into the map returned by getGroups
 * changes this group's children.
 */
package app.push3;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PushSettingsGroup {
   private final String description;
   private final Map<String, PushSettingsGroup> groups;
   private final String key;
   /**
    * Starts at 0 and is the only non-final field.
    */
   private int selectedCount;
   private final List<PushSubscription> tags;
   private final String title;

   /**
    * key, title and description must be non-null, or the Kotlin parameter check throws. tags and
    * groups may be null, which means the node has no subscriptions or no children.
    */
   public PushSettingsGroup(String key, String title, String description, List<PushSubscription> tags, Map<String, PushSettingsGroup> groups) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(description, "description");
      this.key = key;
      this.title = title;
      this.description = description;
      this.tags = tags;
      this.groups = groups;
   }

   public final String getDescription() {
      return this.description;
   }

   public final String getKey() {
      return this.key;
   }

   public final int getSelectedCount() {
      return this.selectedCount;
   }

   /**
    * Returns the stored map itself rather than a copy, so callers that put into it add children to
    * this group.
    */
   public final Map<String, PushSettingsGroup> getGroups() {
      return this.groups;
   }

   public final List<PushSubscription> getTags() {
      return this.tags;
   }

   /**
    * Compares the five constructor fields with null-aware equality, so two groups that differ only
    * in selectedCount are equal. Children are compared through the map's own equals, which brings
    * the whole subtree into the comparison.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof PushSettingsGroup)) {
         return false;
      } else {
         PushSettingsGroup group = (PushSettingsGroup)other;
         if (!Intrinsics.areEqual(this.key, group.key)) {
            return false;
         } else if (!Intrinsics.areEqual(this.title, group.title)) {
            return false;
         } else if (!Intrinsics.areEqual(this.description, group.description)) {
            return false;
         } else if (!Intrinsics.areEqual(this.tags, group.tags)) {
            return false;
         } else if (!Intrinsics.areEqual(this.groups, group.groups)) {
            return false;
         } else {
            return true;
         }
      }
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setSelectedCount(int selectedCount) {
      this.selectedCount = selectedCount;
   }

   /**
    * Combines the same five fields with the multiplier 31 and treats a null list or map as 0.
    * Because it uses exactly the fields equals compares, equal groups get equal hashes.
    */
   @Override
   public int hashCode() {
      int keyHash = this.key.hashCode();
      int titleHash = this.title.hashCode();
      int descriptionHash = this.description.hashCode();
      List tags = this.tags;
      int groupsHash = 0;
      int tagsHash;
      if (tags == null) {
         tagsHash = 0;
      } else {
         tagsHash = tags.hashCode();
      }

      Map groups = this.groups;
      if (groups != null) {
         groupsHash = groups.hashCode();
      }

      return ((((keyHash * 31 + titleHash) * 31 + descriptionHash) * 31 + tagsHash) * 31) + groupsHash;
   }

   /**
    * Tags and groups appear under the labels pushSettingsTags and pushSettingsGroups. Children are
    * printed recursively through the map's toString.
    */
   @Override
   public String toString() {
      String key = this.key;
      String title = this.title;
      String description = this.description;
      List tags = this.tags;
      Map groups = this.groups;
      return "PushSettingsGroup(key=" + key + ", title=" + title + ", description=" + description + ", pushSettingsTags=" + tags + ", pushSettingsGroups=" + groups + ")";
   }
}
