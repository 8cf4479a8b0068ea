/*
 * Turns a raw poll body into one AuthPollSignal by picking a per-vendor decoder from the
 * AuthProtocol. Each decoder reads the body into its DTO with the given Json and maps the vendor's
 * status to a signal. A success-like status becomes Succeeded only when a non-blank uid is
 * present; otherwise the flow stays Waiting. Blank optional strings and negative credit counts
 * become null before they reach AuthAccountBrief. Any exception from decoding or mapping becomes
 * Waiting with no message, so no Exception reaches the caller.
 */
package com.milevo.admin.data.authflow

import com.milevo.admin.data.dto.CallbackPollResponse
import com.milevo.admin.data.dto.MinimaxStatusResponse
import com.milevo.admin.data.dto.WorkbuddyPollResponse
import com.milevo.admin.data.dto.ZcodePollResponse
import com.milevo.admin.data.panelJson
import kotlinx.serialization.json.Json

/**
 * Stateless, transport-free parsing of a poll response body into an
 * [AuthPollSignal]. Translates each vendor's status values
 * (`waiting`/`pending`, `success`/`ready`, `denied`/`failed`, `expired`)
 * into a single signal for [AuthFlowMachine]; unknown statuses keep waiting.
 *
 * No I/O.
 */
internal object AuthFlowParser {

    fun parse(
        protocol: AuthProtocol,
        body: String,
        json: Json = panelJson,
    ): AuthPollSignal = try {
        when (protocol) {
            AuthProtocol.WorkBuddyDevice -> parseWorkbuddy(body, json)
            AuthProtocol.MiniMaxDevice -> parseMinimax(body, json)
            AuthProtocol.ZCodeOAuth -> parseZcode(body, json)
            // Both callback protocols share one DTO and one status vocabulary.
            AuthProtocol.QoderCallback,
            AuthProtocol.QianwenCallback, -> parseCallback(body, json)
        }
    } catch (e: Exception) {
        // An unparseable body is treated as "still waiting".
        AuthPollSignal.Waiting(message = null)
    }

    private fun parseWorkbuddy(body: String, json: Json): AuthPollSignal {
        val res = json.decodeFromString(WorkbuddyPollResponse.serializer(), body)
        // WorkBuddy has no status string: the done flag alone decides whether polling continues.
        if (!res.done) return AuthPollSignal.Waiting(message = res.message)
        val uid = res.uid
        // Even when done is set, a blank uid leaves no account to link, so the flow keeps polling
        // rather than failing.
        if (uid.isBlank()) return AuthPollSignal.Waiting(message = res.message)
        return AuthPollSignal.Succeeded(
            AuthAccountBrief(
                uid = uid,
                nickname = res.nickname?.takeIf { it.isNotBlank() },
                creditsRemaining = res.credits.nonNegative(),
                creditsTotal = res.creditsTotal.nonNegative(),
                checkinMessage = res.checkinMessage?.takeIf { it.isNotBlank() },
                realm = res.realm?.takeIf { it.isNotBlank() },
            ),
        )
    }

    private fun parseMinimax(body: String, json: Json): AuthPollSignal {
        val res = json.decodeFromString(MinimaxStatusResponse.serializer(), body)
        // Trimming and lowercasing first means " Success " and "SUCCESS" both match "success".
        // Denied and expired prefer message over note, while waiting and unknown statuses prefer
        // note over message.
        return when (res.status.trim().lowercase()) {
            "success" -> {
                val uid = res.uid?.takeIf { it.isNotBlank() }
                if (uid != null) {
                    AuthPollSignal.Succeeded(
                        AuthAccountBrief(uid = uid, nickname = res.nickname?.takeIf { it.isNotBlank() }),
                    )
                } else {
                    // A success status without a uid uses note as its message, not message.
                    AuthPollSignal.Waiting(message = res.note)
                }
            }
            "denied" -> AuthPollSignal.Failure(message = res.message ?: res.note)
            "expired" -> AuthPollSignal.Expired(message = res.message ?: res.note)
            "waiting", -> AuthPollSignal.Waiting(message = res.note ?: res.message)
            else -> AuthPollSignal.Waiting(message = res.note ?: res.message)
        }
    }

    private fun parseZcode(body: String, json: Json): AuthPollSignal {
        val res = json.decodeFromString(ZcodePollResponse.serializer(), body)
        // ZCode uses "ready" and "failed" and has no expired status, so only the machine's
        // deadline or a 404 can expire this flow.
        return when (res.status.trim().lowercase()) {
            "ready" -> {
                val uid = res.uid?.takeIf { it.isNotBlank() }
                if (uid != null) {
                    // ZCode is the only decoder that derives realm from res.provider through
                    // ZcodeStations instead of reading it as a string.
                    AuthPollSignal.Succeeded(
                        AuthAccountBrief(
                            uid = uid,
                            nickname = res.nickname?.takeIf { it.isNotBlank() },
                            creditsRemaining = res.credits.nonNegative(),
                            creditsTotal = res.creditsTotal.nonNegative(),
                            realm = ZcodeStations.realmForProvider(res.provider),
                        ),
                    )
                } else {
                    AuthPollSignal.Waiting(message = res.message)
                }
            }
            "failed" -> AuthPollSignal.Failure(message = res.message)
            "pending" -> AuthPollSignal.Waiting(message = res.message)
            else -> AuthPollSignal.Waiting(message = res.message)
        }
    }

    private fun parseCallback(body: String, json: Json): AuthPollSignal {
        val res = json.decodeFromString(CallbackPollResponse.serializer(), body)
        return when (res.status.trim().lowercase()) {
            "success" -> {
                val uid = res.uid?.takeIf { it.isNotBlank() }
                // The callback DTO calls the field region, but it fills the account's realm. A
                // blank region becomes null.
                if (uid != null) {
                    AuthPollSignal.Succeeded(
                        AuthAccountBrief(
                            uid = uid,
                            nickname = res.nickname?.takeIf { it.isNotBlank() },
                            realm = res.region?.takeIf { it.isNotBlank() },
                        ),
                    )
                } else {
                    AuthPollSignal.Waiting(message = res.note)
                }
            }
            "denied" -> AuthPollSignal.Failure(message = res.message ?: res.note)
            "expired" -> AuthPollSignal.Expired(message = res.message ?: res.note)
            "waiting", -> AuthPollSignal.Waiting(message = res.note ?: res.message)
            else -> AuthPollSignal.Waiting(message = res.note ?: res.message)
        }
    }

    /**
     * Null stays null, -5 becomes null and 0 is kept, so a zero balance still counts as a real
     * value.
     */
    private fun Long?.nonNegative(): Long? = this?.takeIf { it >= 0 }
}
