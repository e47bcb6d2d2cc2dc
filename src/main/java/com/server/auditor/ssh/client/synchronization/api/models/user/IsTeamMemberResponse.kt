/*
 * Gson target for a response carrying a single is_team_member flag.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import com.google.gson.annotations.SerializedName

data class IsTeamMemberResponse(
    @SerializedName(value = "is_team_member") val isTeamMember: Boolean
)
