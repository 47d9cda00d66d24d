/*
 * Builds two PushSettingsGroup trees from a sports JSON array: one with a subscription per
 * football match and one with a subscription per team. Only categories named exactly "Fußball" are
 * read, and each of their competitions becomes a child group. A competition with more than one
 * season gets one subgroup per season, while a single season feeds the competition group directly.
 * Any exception ends parsing and is only logged, so the returned group holds what was added before
 * it.
 */
package app.push3

import android.util.Log
import de.tordevo.android.app.spon.R
import de.tordevo.android.app.spon.application.MainApplication
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap

public object SportsSubscriptionParser {
    private fun formatMatchDate(match: JSONObject): String {
        // Builds the description. For example, match_date "D" and match_time "T" give "D, T Uhr".
        return match.getString("match_date") + ", " + match.getString("match_time") + " Uhr"
    }

    private fun formatMatchTitle(match: JSONObject): String {
        // Both sides must be JSON objects with a shortname. Home "AAA" and away "BBB" give "AAA -
        // BBB".
        val homeTeam = match.get("home") as JSONObject
        val awayTeam = match.get("away") as JSONObject
        return homeTeam.getString("shortname") + " - " + awayTeam.getString("shortname")
    }

    private fun addMatch(group: PushSettingsGroup, match: JSONObject) {
        val title: String = formatMatchTitle(match)
        // Match tags are the match id prefixed with "ma", so id 42 gives "ma42".
        val tagKey = "ma" + match.getString("id")
        val description: String = formatMatchDate(match)

        val subscription = PushSubscription(tagKey, title, description, false)
        group.getTags()!!.add(subscription)
    }

    private fun addRound(parent: PushSettingsGroup, competitionSeason: JSONObject) {
        val rounds = competitionSeason.getJSONArray("round")
        for (k in 0..<rounds.length()) {
            val round = rounds.get(k) as JSONObject
            val matches = round.getJSONArray("match")

            // All rounds of a season are flattened into the same parent group; rounds get no group
            // of their own.
            val group: PushSettingsGroup = parent

            for (l in 0..<matches.length()) {
                val match = matches.get(l) as JSONObject
                this.addMatch(group, match)
            }
        }
    }

    public fun buildMatchesGroup(jsonArray: JSONArray): PushSettingsGroup {
        // sports subscriptions
        val title = MainApplication.getInstance().getString(R.string.push_sports_matches)
        val tags: MutableList<PushSubscription> = ArrayList<PushSubscription>()
        val emptyGroups: MutableMap<String, PushSettingsGroup> = LinkedHashMap<String, PushSettingsGroup>()
        // Children are keyed by competition key in a LinkedHashMap, so competitions keep their
        // JSON order.
        val matchGroup = PushSettingsGroup("sports_matches_group", title, "", tags, emptyGroups)

        try {
            for (i in 0..<jsonArray.length()) {
                // A non-object element throws ClassCastException, which the generic catch below
                // logs, ending the parse.
                val category = jsonArray.get(i) as JSONObject

                val categoryName = category.getString("name")
                // Other categories are skipped. The name must match exactly, including case and
                // the ß.
                if (categoryName == "Fußball") {
                    val competitions = category.getJSONArray("competition")
                    for (j in 0..<competitions.length()) {
                        val competition = competitions.get(j) as JSONObject

                        val competitionTitle = competition.getString("name")
                        val competitionKey = "matches_competition_" + competition.getString("id")
                        // The competition group is filled completely before being put into the
                        // root, so an exception inside it leaves out the whole competition.
                        val competitionGroup = PushSettingsGroup(competitionKey, competitionTitle, "", ArrayList<PushSubscription?>(), LinkedHashMap<String?, PushSettingsGroup?>())
                        // Each group receives its index within its own array through
                        // setSelectedCount.
                        competitionGroup.setSelectedCount(j)

                        val seasons = competition.getJSONArray("season")

                        if (seasons.length() > 1) {
                            // groups per season
                            for (k in 0..<seasons.length()) {
                                val season = seasons.get(k) as JSONObject
                                val seasonTitle = season.getString("name")
                                val seasonKey = "matches_season_" + season.getString("id")
                                val seasonGroup = PushSettingsGroup(seasonKey, seasonTitle, "", ArrayList<PushSubscription?>(), LinkedHashMap<String?, PushSettingsGroup?>())
                                seasonGroup.setSelectedCount(k)

                                addRound(seasonGroup, season)

                                competitionGroup.getGroups()!!.put(seasonKey, seasonGroup)
                            }
                        } else {
                            // single season: matches go directly into the competition group
                            val season = seasons.getJSONObject(0)
                            addRound(competitionGroup, season)
                        }

                        // Competitions are added even when they hold no matches, unlike in
                        // buildTeamsGroup.
                        matchGroup.getGroups()!!.put(competitionKey, competitionGroup)
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d("FCM_LOGGING", "jsonException when parsing sports matches: " + e.message)
        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "Exception when parsing parsing sports matches: " + e.message)
        }

        return matchGroup
    }

    private fun addTeam(group: PushSettingsGroup, team: JSONObject) {
        val title = team.getString("name")
        // Team tags are the team id prefixed with "te", so id 7 gives "te7". Teams carry an empty
        // description.
        val key = "te" + team.getString("id")
        val description: String = ""
        val subscription = PushSubscription(key, title, description, false)
        group.getTags()!!.add(subscription)
    }

    private fun addTeams(group: PushSettingsGroup, competitionSeason: JSONObject): Boolean {
        // Returns true whenever the season has a "team" key, even if its array is empty.
        if (competitionSeason.has("team")) {
            val teams = competitionSeason.getJSONArray("team")
            for (i in 0..<teams.length()) {
                val team = teams.getJSONObject(i)
                addTeam(group, team)
            }
            return true
        }

        return false
    }

    public fun buildTeamsGroup(jsonArray: JSONArray): PushSettingsGroup {
        val title = MainApplication.getInstance().getString(R.string.push_sports_teams)

        val tags: MutableList<PushSubscription> = ArrayList<PushSubscription>()
        val emptyGroups: MutableMap<String, PushSettingsGroup> = LinkedHashMap<String, PushSettingsGroup>()
        val teamsGroup = PushSettingsGroup("sports_teams_group", title, "", tags, emptyGroups)

        try {
            // parse football
            for (i in 0..<jsonArray.length()) {
                val category = jsonArray.get(i) as JSONObject

                val categoryName = category.getString("name")
                if (categoryName == "Fußball") {
                    val competitions = category.getJSONArray("competition")
                    for (j in 0..<competitions.length()) {
                        val competition = competitions.get(j) as JSONObject

                        val competitionTitle = competition.getString("name")
                        val competitionKey = "teams_competition_" + competition.getString("id")
                        val competitionGroup = PushSettingsGroup(competitionKey, competitionTitle, "", ArrayList<PushSubscription?>(), LinkedHashMap<String?, PushSettingsGroup?>())
                        competitionGroup.setSelectedCount(j)

                        val seasons = competition.getJSONArray("season")

                        var groupWithTeamsAdded = false

                        if (seasons.length() > 1) {
                            // groups per season
                            for (k in 0..<seasons.length()) {
                                val season = seasons.get(k) as JSONObject
                                val seasonTitle = season.getString("name")
                                val seasonKey = "teams_season_" + season.getString("id")
                                // Season groups here get null for nested groups, since teams are
                                // their only content.
                                val seasonGroup = PushSettingsGroup(seasonKey, seasonTitle, "", ArrayList<PushSubscription?>(), null)
                                seasonGroup.setSelectedCount(k)

                                val groupAdded = addTeams(seasonGroup, season)
                                // A season subgroup is kept only if its season had a "team" key.
                                // groupWithTeamsAdded then records that the competition has at
                                // least one kept season.
                                if (groupAdded) {
                                    competitionGroup.getGroups()!!.put(seasonKey, seasonGroup)
                                    groupWithTeamsAdded = true
                                }
                            }
                        } else {
                            // single season: teams go directly into the competition group
                            val season = seasons.getJSONObject(0)
                            // With a single season, the competition counts as filled only if that
                            // season has a "team" key.
                            groupWithTeamsAdded = addTeams(competitionGroup, season)
                        }

                        // Competitions without any "team" data are left out of the teams tree
                        // entirely.
                        if (groupWithTeamsAdded) {
                            teamsGroup.getGroups()!!.put(competitionKey, competitionGroup)
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Log.d("FCM_LOGGING", "jsonException when parsing sports teams: " + e.message)
        } catch (e: Exception) {
            Log.d("FCM_LOGGING", "Exception when parsing parsing sports teams: " + e.message)
        }

        return teamsGroup
    }
}
