package com.pridedor.team.api;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.usercompatibility.UserCompatibilityHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.TempoServiceFactory;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Reads the teams ("TempoTeam": id, name, lead) and their members ("TempoTeamMember": id, teamId,
 * member) from the host's entity store; users are referenced by user key. A team lead is the
 * plug-in's administrator for the members of the teams they lead.
 */
public class TeamService {

    private static final String ENTITY_TEAM = "TempoTeam";
    private static final String ENTITY_TEAM_MEMBER = "TempoTeamMember";

    private final TempoServiceFactory factory;
    private final OfBizDelegator delegator;
    private final UserManager userManager;

    public TeamService(TempoServiceFactory factory, OfBizDelegator delegator, UserManager userManager) {
        this.factory = factory;
        this.delegator = delegator;
        this.userManager = userManager;
    }

    /**
     * The members of the team that resolve to users; empty for no team.
     */
    public List<User> getTeamMembers(Team team) {
        List<User> members = Lists.newArrayList();
        if (team == null) {
            return members;
        }
        for (GenericValue row : delegator.findByAnd(ENTITY_TEAM_MEMBER, EasyMap.build("teamId", team.getId()))) {
            User member = UserCompatibilityHelper.getUserForKey(row.getString("member"));
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The teams the user leads.
     */
    public List<Team> getTeamsForLead(User user) {
        List<Team> teams = Lists.newArrayList();
        if (user == null) {
            return teams;
        }
        for (GenericValue row : delegator.findByAnd(ENTITY_TEAM, EasyMap.build("lead", UserCompatibilityHelper.getKeyForUser(user)))) {
            teams.add(toTeam(row));
        }
        return teams;
    }

    /**
     * The leads of the teams the user is a member of, who may review the user's timesheet. With
     * excludeUser the user is left out when leading one of those teams.
     */
    public Collection<User> getTeamLeadersForUser(User user, boolean excludeUser) {
        Set<User> leaders = Sets.newLinkedHashSet();
        for (Long teamId : getTeamIdsOfMember(user)) {
            GenericValue teamRow = delegator.findByPrimaryKey(ENTITY_TEAM, EasyMap.build("id", teamId));
            User lead = teamRow == null ? null : UserCompatibilityHelper.getUserForKey(teamRow.getString("lead"));
            if (lead != null && !(excludeUser && lead.equals(user))) {
                leaders.add(lead);
            }
        }
        return leaders;
    }

    public boolean isLead(User user) {
        return !getTeamsForLead(user).isEmpty();
    }

    /**
     * A plug-in user is a user of the host who leads or belongs to a team, or may browse some
     * project.
     */
    public boolean isTempoUser(User user) {
        if (user == null || userManager.getUser(user.getName()) == null) {
            return false;
        }
        return isLead(user) || !getTeamIdsOfMember(user).isEmpty() || !factory.getProjectService().getUserProjects(user).isEmpty();
    }

    public boolean isTempoUser(String username) {
        return isTempoUser(userManager.getUser(username));
    }

    /**
     * The users of the host for whom isTempoUser holds.
     */
    public List<User> getTempoUsers() {
        List<User> users = Lists.newArrayList();
        for (User user : userManager.getUsers()) {
            if (isTempoUser(user)) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * True when the member belongs to one of the teams the lead leads.
     */
    public boolean isMemberInTeamForLead(User member, User lead) {
        Set<Long> memberTeams = getTeamIdsOfMember(member);
        for (Team team : getTeamsForLead(lead)) {
            if (memberTeams.contains(team.getId())) {
                return true;
            }
        }
        return false;
    }

    private Set<Long> getTeamIdsOfMember(User user) {
        Set<Long> teamIds = Sets.newLinkedHashSet();
        if (user == null) {
            return teamIds;
        }
        for (GenericValue row : delegator.findByAnd(ENTITY_TEAM_MEMBER, EasyMap.build("member", UserCompatibilityHelper.getKeyForUser(user)))) {
            teamIds.add(row.getLong("teamId"));
        }
        return teamIds;
    }

    private Team toTeam(GenericValue row) {
        return new Team(row.getLong("id"), row.getString("name"));
    }
}
