// Stand-in for Altania's family backend (the HTTP API the app calls under /api and /familyApi), for local runs and
// tests. It keeps families, devices, link codes and records in memory. Billing always answers unpaid; only a test's
// own call to setFamilyPaid changes that. Start: FamilyBackendStandIn().start(port), or main(arrayOf("8787")).
package com.altania.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.security.SecureRandom
import java.util.Base64

class FamilyBackendStandIn {
    private class ApiError(val status: Int, message: String) : Exception(message)

    private class Account(val email: String, val displayName: String) {
        var activeFamilyId = ""
        val parentDevices = mutableMapOf<String, JsonObject>()
        val installs = mutableListOf<JsonObject>()
    }

    private class Family(val id: String, val ownerEmail: String, val isDefault: Boolean) {
        var householdName = ""
        var parentName = ""
        var parentGuardianTwoName = ""
        var parentPin = ""
        var inviteName: String? = null
        var inviteEmail: String? = null
        var invitedAtMillis: Long? = null
        var children = JsonArray()
        var paid = false
    }

    private class LinkCode(val familyId: String, val expiresAtMs: Long)

    private class Artifact(val bytes: ByteArray, val mimeType: String, val fileName: String)

    private val gson = Gson()
    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val families = linkedMapOf<String, Family>()
    private val devices = linkedMapOf<String, JsonObject>()
    // Which children each device is assigned to: (child id, selected), by device id.
    private val assignments = mutableMapOf<String, List<Pair<String, Boolean>>>()
    private val deviceControlTokens = mutableMapOf<String, String>()
    private val linkCodes = mutableMapOf<String, LinkCode>()
    private val setupTokens = mutableMapOf<String, String>()
    private val parentInvites = mutableListOf<JsonObject>()
    private val commands = linkedMapOf<String, JsonObject>()
    private val artifacts = mutableMapOf<String, Artifact>()
    private var server: HttpServer? = null
    private var nextId = 1

    /** Tests may move time forward to let link codes expire. */
    var clock: () -> Long = System::currentTimeMillis

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the bound port. */
    fun start(port: Int = 0): Int = startLocalServer(port, ::handle).also { server = it }.address.port

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** For tests only: marks a family paid (or unpaid again). No route or option does this. */
    @Synchronized
    fun setFamilyPaid(familyId: String, paid: Boolean = true) {
        families.getValue(familyId).paid = paid
    }

    /** For tests: the parent devices that the account registered, by device id. */
    @Synchronized
    fun parentDevices(email: String): Map<String, JsonObject> = accounts[email.lowercase()]?.parentDevices.orEmpty().toMap()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        var status = 200
        var contentType = "application/json; charset=utf-8"
        val bytes = try {
            val segments = exchange.requestURI.path.split('/').filter { it.isNotEmpty() }
            if (segments.firstOrNull() !in setOf("api", "familyApi")) throw ApiError(404, "No such route.")
            when (val reply = route(exchange, segments.drop(1))) {
                is String -> reply.also { contentType = "text/html; charset=utf-8" }.toByteArray(Charsets.UTF_8)
                is Artifact -> reply.bytes.also {
                    contentType = reply.mimeType
                    exchange.responseHeaders.set("Content-Disposition", "attachment; filename=\"${reply.fileName}\"")
                }
                else -> gson.toJson(reply).toByteArray(Charsets.UTF_8)
            }
        } catch (error: ApiError) {
            status = error.status
            gson.toJson(mapOf("error" to error.message)).toByteArray(Charsets.UTF_8)
        } catch (error: RuntimeException) {
            status = 400
            gson.toJson(mapOf("error" to "The request could not be read: ${error.message}")).toByteArray(Charsets.UTF_8)
        }
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: List<String>): Any {
        // The segment after these is an id, as in devices/{id}/deactivate or provisioning/setup-seed/{token}.
        val idsAt = path.indices.filter {
            it > 0 && path[it - 1] in setOf("devices", "child-link-codes", "setup-seed", "commands", "artifacts")
        }
        val ids = idsAt.map { path[it] }
        val id = ids.firstOrNull().orEmpty()
        val key = exchange.requestMethod + " /" + path.mapIndexed { index, part -> if (index in idsAt) "{}" else part }
            .joinToString("/")
        val request by lazy { readBody(exchange) }
        val caller by lazy { caller(exchange) }
        return when (key) {
            "GET /bootstrap" -> bootstrap(caller)
            "POST /families" -> createFamily(caller, request)
            "POST /families/activate" -> activateFamily(caller, request)
            "POST /families/parent-invites" -> inviteParent(caller, request)
            "POST /household/sync" -> syncHousehold(caller, request)
            "POST /devices/{}/child-sync" -> syncChildDevice(caller, id, request)
            "PATCH /devices/{}" -> updateAssignments(caller, id, request)
            "POST /devices/{}/deactivate" -> deactivate(caller, id)
            "POST /devices/{}/commands" -> createCommand(caller, id, request)
            "GET /devices/{}/commands/{}" -> mapOf("ok" to true, "command" to command(device(caller, id), ids[1]))
            "GET /devices/{}/commands/{}/artifacts/{}" -> artifact(command(device(caller, id), ids[1]), ids[2])
            "GET /device-control/commands" -> pollCommands(controlledDevice(exchange))
            "POST /device-control/commands/{}" -> updateCommand(command(controlledDevice(exchange), id), request)
            "POST /device-control/telemetry" -> telemetry(controlledDevice(exchange), request)
            "POST /child-link-codes" -> createLinkCode(caller, request)
            "POST /child-link-codes/{}/claim" -> claimLinkCode(id, request)
            "POST /parent-devices" -> registerParentDevice(caller, request)
            "POST /parent-installs" -> recordInstall(caller, request)
            "POST /provisioning/devices" -> createProvisioningDevice(caller, request)
            "POST /provisioning/devices/{}/enrollment" -> refreshEnrollment(caller, id)
            "GET /provisioning/setup-seed/{}" -> setupSeed(id)
            "GET /billing/status" -> billingReply(caller, "")
            "POST /billing/checkout-session", "POST /billing/customer-portal" ->
                mapOf("ok" to true, "url" to pageUrl(exchange), "billing" to billing(activeFamily(caller)))
            "POST /billing/discount-code" -> {
                caller // only a signed-in parent is told
                throw ApiError(400, "This local stand-in accepts no discount codes.")
            }
            "POST /billing/google-play-purchase" ->
                billingReply(caller, "This local stand-in cannot verify Google Play purchases; the family stays unpaid.")
            "GET /billing/page" -> "<html><body><h1>Altania billing (local stand-in)</h1>" +
                "<p>No payment is taken here. The family stays unpaid.</p></body></html>"
            else -> throw ApiError(404, "No such route: $key")
        }
    }

    // Sign-in: the stand-in's ID token is unsigned ("alg": "none") and carries the account's email.
    private fun caller(exchange: HttpExchange): Account {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val payload = runCatching {
            val parts = token.split('.')
            require(parts.size == 3 && decode(parts[0]).get("alg").asString == "none")
            decode(parts[1])
        }.getOrNull()
        val email = payload?.get("email")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().trim().lowercase()
        if ('@' !in email) throw ApiError(401, "Sign in again: the sign-in token is missing or not valid.")
        return accounts.getOrPut(email) { Account(email, payload?.get("name")?.asString.orEmpty()) }
    }

    private fun decode(part: String): JsonObject =
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(part), Charsets.UTF_8)).asJsonObject

    private fun readBody(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
    }

    private fun JsonObject.text(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()

    private fun newId(prefix: String) = "$prefix-${nextId++}"

    private fun secret(length: Int) = (1..length).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    // Families: an account sees the families it owns and those it is invited to. "default" (or blank) names the
    // account's default family.
    private fun isParent(account: Account, family: Family) =
        family.ownerEmail == account.email || family.inviteEmail.equals(account.email, ignoreCase = true)

    private fun familiesOf(account: Account) = families.values.filter { isParent(account, it) }

    private fun family(account: Account, id: String, createDefault: Boolean = false): Family {
        if (id.isBlank() || id == "default") {
            families.values.firstOrNull { it.ownerEmail == account.email && it.isDefault }?.let { return it }
            if (!createDefault) throw ApiError(404, "Set up your family first.")
            return newFamily(account, isDefault = true)
        }
        return families[id]?.takeIf { isParent(account, it) } ?: throw ApiError(404, "This account has no family $id.")
    }

    private fun newFamily(account: Account, isDefault: Boolean): Family =
        Family(newId("family"), account.email, isDefault).also { families[it.id] = it }

    private fun activeFamily(account: Account): Family? =
        families[account.activeFamilyId]?.takeIf { isParent(account, it) } ?: familiesOf(account).firstOrNull()

    private fun createFamily(account: Account, request: JsonObject): Any {
        val isFirst = families.values.none { it.ownerEmail == account.email && it.isDefault }
        val family = newFamily(account, isDefault = isFirst)
        applyHousehold(family, request)
        account.activeFamilyId = family.id
        return bootstrap(account)
    }

    private fun activateFamily(account: Account, request: JsonObject): Any {
        account.activeFamilyId = family(account, request.text("familyId")).id
        return bootstrap(account)
    }

    private fun syncHousehold(account: Account, request: JsonObject): Any {
        applyHousehold(family(account, request.text("familyId"), createDefault = true), request)
        return mapOf("ok" to true)
    }

    private fun applyHousehold(family: Family, request: JsonObject) {
        family.householdName = request.text("householdName")
        family.parentName = request.text("parentName")
        family.parentGuardianTwoName = request.text("parentGuardianTwoName")
        family.parentPin = request.text("parentPin").filter(Char::isDigit).take(6)
        request.getAsJsonArray("children")?.let { family.children = mergeChildren(family.children, it) }
        if (request.get("clearSecondaryParentInvite")?.asBoolean == true) {
            family.inviteName = null
            family.inviteEmail = null
            family.invitedAtMillis = null
        } else if (request.text("secondaryParentInviteEmail").isNotBlank()) {
            family.inviteName = request.text("secondaryParentInviteName")
            family.inviteEmail = request.text("secondaryParentInviteEmail")
            family.invitedAtMillis = request.get("secondaryParentInvitedAtMillis")?.asLong ?: clock()
        }
    }

    /** Children without a name are dropped, new ones get an id, and a child sent without settings keeps its own. */
    private fun mergeChildren(existing: JsonArray, incoming: JsonArray): JsonArray {
        val byId = existing.map { it.asJsonObject }.associateBy { it.text("id") }
        return JsonArray().apply {
            incoming.map { it.asJsonObject.deepCopy() }.filter { it.text("name").isNotBlank() }.forEach { child ->
                if (child.text("id").isBlank()) child.addProperty("id", newId("child"))
                val settings = child.get("settings")
                if (settings == null || settings.isJsonNull) byId[child.text("id")]?.get("settings")?.let { child.add("settings", it) }
                add(child)
            }
        }
    }

    private fun inviteParent(account: Account, request: JsonObject): Any {
        val family = family(account, request.text("familyId"))
        val recipient = request.text("parentEmail")
        if ('@' !in recipient) throw ApiError(400, "Enter the other parent's email address.")
        parentInvites += request.deepCopy().apply {
            addProperty("familyId", family.id)
            addProperty("invitedBy", account.email)
            addProperty("atMs", clock())
        }
        return mapOf("ok" to true, "message" to "Invite recorded for $recipient. This local stand-in sends no email.")
    }

    // Devices.
    private fun device(account: Account, id: String): JsonObject {
        val device = devices[id] ?: throw ApiError(404, "No device $id.")
        family(account, device.text("familyId"))
        return device
    }

    private fun newDevice(family: Family, label: String, installMode: String, children: JsonArray): JsonObject {
        val now = clock()
        val id = newId("device")
        deviceControlTokens[id] = secret(32)
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("familyId", family.id)
            addProperty("label", label)
            addProperty("installMode", installMode)
            addProperty("status", "active")
            addProperty("createdAtMs", now)
            addProperty("registeredAtMs", now)
            assignChildren(this, children)
            devices[id] = this
        }
    }

    /** The device's child is its first selected assigned child, else its first. */
    private fun assignChildren(device: JsonObject, children: JsonArray) {
        val list = children.map { it.asJsonObject }
        assign(device.text("id"), list)
        val child = list.firstOrNull { it.get("selected")?.asBoolean != false } ?: list.firstOrNull() ?: return
        device.addProperty("childName", child.text("name"))
        device.addProperty("childDateOfBirthIso", child.text("dateOfBirthIso"))
        device.addProperty("ageBand", child.text("ageBand").ifBlank { "KIDS" })
    }

    private fun assign(deviceId: String, children: List<JsonObject>) {
        assignments[deviceId] = children.map { it.text("id") to (it.get("selected")?.asBoolean != false) }
    }

    /** The device's assigned children as its family holds them now, each with the device's selected flag. */
    private fun assignedChildren(device: JsonObject): JsonArray {
        val children = families[device.text("familyId")]?.children?.map { it.asJsonObject }.orEmpty().associateBy { it.text("id") }
        return JsonArray().apply {
            assignments[device.text("id")].orEmpty().forEach { (childId, selected) ->
                children[childId]?.deepCopy()?.apply { addProperty("selected", selected) }?.let(::add)
            }
        }
    }

    private fun withAssignedChildren(device: JsonObject) = device.deepCopy().apply { add("assignedChildren", assignedChildren(device)) }

    private fun syncChildDevice(account: Account, id: String, request: JsonObject): Any {
        val device = device(account, id)
        if (device.text("status") == "deactivated") throw ApiError(409, "A parent deactivated this device.")
        val copied = listOf("childName", "childDateOfBirthIso", "ageBand", "installMode", "deviceOwnerEnabled",
            "provisioningStatus", "lastDeviceStatus", "appInventory", "appInventoryUpdatedAtMs")
        copied.forEach { name -> request.get(name)?.let { device.add(name, it) } }
        request.text("deviceLabel").takeIf { it.isNotBlank() }?.let { device.addProperty("label", it) }
        request.getAsJsonArray("assignedChildren")?.takeIf { it.size() > 0 }?.let { assign(id, it.map { child -> child.asJsonObject }) }
        device.addProperty("appInventoryCount", device.getAsJsonArray("appInventory")?.size() ?: 0)
        device.addProperty("lastSeenAtMs", clock())
        return mapOf("ok" to true)
    }

    private fun updateAssignments(account: Account, id: String, request: JsonObject): Any {
        val device = device(account, id)
        device.addProperty("familyId", family(account, request.text("familyId")).id)
        request.text("deviceLabel").takeIf { it.isNotBlank() }?.let { device.addProperty("label", it) }
        assignChildren(device, request.getAsJsonArray("assignedChildren") ?: JsonArray())
        return bootstrap(account)
    }

    private fun deactivate(account: Account, id: String): Any {
        val device = device(account, id)
        device.addProperty("status", "deactivated")
        device.addProperty("deactivatedAtMs", clock())
        deviceControlTokens.remove(id)
        setupTokens.values.removeAll { it == id }
        return bootstrap(account)
    }

    // Device control: a parent queues a command for one device; the device, signed in with the deviceControlToken that
    // its link handed out, polls for it, and its result (status, location, an artifact file) goes back to the parent.
    // A command is {id, deviceId, type, status, requestedAtMs, ...}: "queued", then "delivered" once the device polled
    // it, then whatever the device reports.
    private fun createCommand(account: Account, id: String, request: JsonObject): Any {
        val device = device(account, id)
        if (device.text("status") == "deactivated") throw ApiError(409, "A parent deactivated this device.")
        val type = request.text("type").lowercase()
        if (type !in COMMAND_TYPES) throw ApiError(400, "Unknown device command: $type")
        val command = JsonObject().apply {
            addProperty("id", newId("command"))
            addProperty("deviceId", id)
            addProperty("type", type)
            addProperty("action", type)
            addProperty("status", "queued")
            addProperty("message", "Waiting for ${device.text("label").ifBlank { "the device" }} to answer.")
            addProperty("requestedAtMs", clock())
        }
        commands[command.text("id")] = command
        device.addProperty("lastCommandAtMs", clock())
        device.addProperty("lastCommandType", type)
        device.addProperty("lastCommandStatus", "queued")
        return mapOf("ok" to true, "command" to command)
    }

    private fun command(device: JsonObject, commandId: String): JsonObject =
        commands[commandId]?.takeIf { it.text("deviceId") == device.text("id") } ?: throw ApiError(404, "No command $commandId.")

    private fun artifact(command: JsonObject, artifactId: String): Artifact =
        artifacts[artifactId]?.takeIf { command.text("artifactId") == artifactId } ?: throw ApiError(404, "No file $artifactId.")

    private fun controlledDevice(exchange: HttpExchange): JsonObject {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val id = deviceControlTokens.entries.firstOrNull { token.isNotEmpty() && it.value == token }?.key
            ?: throw ApiError(401, "This device is not linked: its device token is missing or not valid.")
        return devices.getValue(id).apply { addProperty("lastSeenAtMs", clock()) }
    }

    private fun pendingCommands(device: JsonObject) =
        commands.values.filter { it.text("deviceId") == device.text("id") && it.text("status") == "queued" }

    private fun pollCommands(device: JsonObject): Any {
        val pending = pendingCommands(device).onEach { it.addProperty("status", "delivered") }
        return mapOf("commands" to pending.map { it.deepCopy() }, "pollAfterMs" to POLL_AFTER_MS)
    }

    private fun updateCommand(command: JsonObject, request: JsonObject): Any {
        val status = request.text("status").lowercase().ifBlank { throw ApiError(400, "A command update needs a status.") }
        command.addProperty("status", status)
        request.text("message").ifBlank { request.text("resultMessage") }.let { message ->
            command.addProperty("message", message)
            command.addProperty("resultMessage", message)
        }
        listOf("errorCode", "locationLabel", "latitude", "longitude", "accuracyMeters").forEach { name ->
            request.get(name)?.takeIf { !it.isJsonNull }?.let { command.add(name, it) }
        }
        val artifactBase64 = request.text("artifactBase64")
        if (artifactBase64.isNotEmpty()) {
            val artifactId = newId("artifact")
            val mimeType = request.text("artifactMimeType").ifBlank { "application/octet-stream" }
            val fileName = request.text("artifactName").ifBlank { artifactId }
            artifacts[artifactId] = Artifact(Base64.getMimeDecoder().decode(artifactBase64), mimeType, fileName)
            command.addProperty("artifactId", artifactId)
            command.addProperty("artifactMimeType", mimeType)
            command.addProperty("artifactName", fileName)
            command.add("artifacts", gson.toJsonTree(listOf(mapOf("id" to artifactId, "contentType" to mimeType, "fileName" to fileName))))
        }
        if (status in TERMINAL_STATUSES) command.addProperty("completedAtMs", clock())
        val device = devices.getValue(command.text("deviceId"))
        device.addProperty("lastCommandStatus", status)
        if (command.has("latitude") && command.has("longitude")) {
            device.addProperty("lastLocationLabel", command.text("locationLabel"))
            device.add("lastLocationLatitude", command.get("latitude"))
            device.add("lastLocationLongitude", command.get("longitude"))
            command.get("accuracyMeters")?.let { device.add("lastLocationAccuracyMeters", it) }
        }
        return mapOf("ok" to true)
    }

    private fun telemetry(device: JsonObject, request: JsonObject): Any {
        device.addProperty("lastDeviceStatus", request.text("reason"))
        val snapshot = request.getAsJsonObject("device")
        snapshot?.get("deviceOwnerEnabled")?.let { device.add("deviceOwnerEnabled", it) }
        snapshot?.get("appInventory")?.takeIf { it.isJsonObject }?.asJsonObject?.let { inventory ->
            val apps = inventory.getAsJsonArray("apps") ?: JsonArray()
            device.add("appInventory", apps)
            device.addProperty("appInventoryCount", apps.size())
            device.addProperty("appInventoryUpdatedAtMs", inventory.get("capturedAtMs")?.asLong ?: clock())
        }
        return mapOf("accepted" to true, "pollAfterMs" to if (pendingCommands(device).isEmpty()) POLL_AFTER_MS else 0L)
    }

    // Child-link codes: six digits, valid for ten minutes, claimed once.
    private fun createLinkCode(account: Account, request: JsonObject): Any {
        val family = family(account, request.text("familyId"))
        linkCodes.entries.removeAll { it.value.expiresAtMs <= clock() }
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in linkCodes)
        val expiresAtMs = clock() + LINK_CODE_LIFETIME_MS
        linkCodes[code] = LinkCode(family.id, expiresAtMs)
        val child = family.children.map { it.asJsonObject }.let { list ->
            list.firstOrNull { it.get("selected")?.asBoolean != false } ?: list.firstOrNull()
        }
        return mapOf(
            "code" to code, "expiresAtMs" to expiresAtMs, "familyId" to family.id,
            "householdName" to family.householdName, "childName" to child?.text("name").orEmpty(),
            "ageBand" to child?.text("ageBand").orEmpty().ifBlank { "KIDS" },
            "message" to "Enter this code on the child's tablet within 10 minutes.",
        )
    }

    private fun claimLinkCode(code: String, request: JsonObject): Any {
        val link = linkCodes.remove(code.trim()) ?: throw ApiError(404, "That code is not valid. Ask a parent for a new code.")
        if (link.expiresAtMs <= clock()) throw ApiError(410, "That code has expired. Ask a parent for a new code.")
        val family = families.getValue(link.familyId)
        val device = newDevice(
            family,
            request.text("deviceLabel").ifBlank { "Android child device" },
            request.text("installMode").ifBlank { "STANDARD" },
            family.children.deepCopy(),
        )
        device.addProperty("linkedAtMs", clock())
        device.addProperty("provisioningStatus", "linked")
        return mapOf(
            "deviceId" to device.text("id"), "deviceControlToken" to deviceControlTokens[device.text("id")],
            "familyId" to family.id, "householdName" to family.householdName, "parentName" to family.parentName,
            "parentGuardianTwoName" to family.parentGuardianTwoName, "parentPin" to family.parentPin,
            "childName" to device.text("childName"), "childDateOfBirthIso" to device.text("childDateOfBirthIso"),
            "ageBand" to device.text("ageBand"), "deviceLabel" to device.text("label"),
            "installMode" to device.text("installMode"), "linkedAtMs" to device.get("linkedAtMs").asLong,
            "message" to "This tablet is now linked to ${family.householdName.ifBlank { "the family" }}.",
            "availableChildren" to family.children,
        )
    }

    private fun registerParentDevice(account: Account, request: JsonObject): Any {
        val deviceId = request.text("deviceId")
        if (deviceId.isBlank()) throw ApiError(400, "A parent device id is needed.")
        account.parentDevices[deviceId] = request.apply { addProperty("registeredAtMs", clock()) }
        return mapOf("ok" to true)
    }

    private fun recordInstall(account: Account, request: JsonObject): Any {
        account.installs += request.apply { addProperty("recordedAtMs", clock()) }
        return mapOf("ok" to true)
    }

    // Provisioning: a QR code enrolls a new kiosk tablet; the tablet then fetches its setup seed with the QR's token.
    private fun createProvisioningDevice(account: Account, request: JsonObject): Any {
        val family = family(account, request.text("familyId"))
        val device = newDevice(
            family,
            request.text("deviceLabel").ifBlank { "Android child tablet" },
            "KIOSK",
            request.getAsJsonArray("assignedChildren") ?: JsonArray(),
        )
        if (device.text("ageBand").isBlank()) device.addProperty("ageBand", request.text("ageBand").ifBlank { "KIDS" })
        return enrollment(account, device)
    }

    private fun refreshEnrollment(account: Account, id: String): Any {
        val device = device(account, id)
        if (device.text("status") == "deactivated") throw ApiError(409, "A parent deactivated this device.")
        return enrollment(account, device)
    }

    /** Issues a new setup token for the device (older ones stop working) and the QR code that carries it. */
    private fun enrollment(account: Account, device: JsonObject): Any {
        val id = device.text("id")
        setupTokens.values.removeAll { it == id }
        val token = secret(24)
        setupTokens[token] = id
        device.addProperty("qrReady", true)
        device.addProperty("provisioningStatus", "awaiting-qr-enrollment")
        val extras = mapOf(
            "setupToken" to token, "deviceId" to id, "installMode" to device.text("installMode"),
            "parentEmail" to account.email, "deviceLabel" to device.text("label"),
        )
        val qrCode = gson.toJson(
            mapOf(
                "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME" to "family.altania.app/com.altania.DeviceAdminReceiver",
                "android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED" to true,
                "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE" to extras,
            ),
        )
        return mapOf(
            "device" to withAssignedChildren(device), "managedProvisioningReady" to true, "managedProvisioningMode" to "QR",
            "qrCode" to qrCode, "message" to "Scan this QR code on the new tablet's welcome screen.",
        )
    }

    private fun setupSeed(token: String): Any {
        val device = devices[setupTokens[token]] ?: throw ApiError(404, "That setup token is not valid.")
        val family = families.getValue(device.text("familyId"))
        val payload = mapOf(
            "householdName" to family.householdName, "parentName" to family.parentName,
            "parentGuardianTwoName" to family.parentGuardianTwoName, "parentPin" to family.parentPin,
            "deviceControlToken" to deviceControlTokens[device.text("id")], "deviceRole" to "CHILD_DEVICE",
            "provisioningMethod" to "ON_DEVICE", "installMode" to device.text("installMode"),
            "childName" to device.text("childName"), "childDateOfBirthIso" to device.text("childDateOfBirthIso"),
            "ageBand" to device.text("ageBand"), "childDrafts" to assignedChildren(device),
            "billing" to billing(family),
        )
        return mapOf(
            "deviceId" to device.text("id"),
            "setupPayloadBase64" to Base64.getUrlEncoder().encodeToString(gson.toJson(payload).toByteArray(Charsets.UTF_8)),
            "parentEmail" to family.ownerEmail, "deviceLabel" to device.text("label"),
            "installMode" to device.text("installMode"), "setupRoute" to "",
        )
    }

    // Billing: unpaid unless a test marked the family paid.
    private fun billing(family: Family?): Map<String, Any> {
        val paid = family?.paid == true
        return mapOf(
            "active" to paid, "requiresSubscription" to !paid, "status" to if (paid) "active" else "inactive",
            "planName" to "Altania Family", "currency" to "eur", "monthlyPriceAmountCents" to 295,
            "billingConfigured" to true, "stripeConfigured" to true, "googlePlayConfigured" to false,
            "paymentProvider" to "local stand-in", "canManageSubscription" to paid,
            "message" to if (paid) "" else "No subscription: this local stand-in takes no payments.",
        )
    }

    private fun billingReply(account: Account, message: String) =
        mapOf("ok" to true, "billing" to billing(activeFamily(account)), "message" to message)

    private fun pageUrl(exchange: HttpExchange) =
        "http://${exchange.requestHeaders.getFirst("Host")}/${exchange.requestURI.path.split('/').first { it.isNotEmpty() }}/billing/page"

    private fun bootstrap(account: Account): Any {
        val mine = familiesOf(account)
        return mapOf(
            "profile" to mapOf("email" to account.email, "displayName" to account.displayName),
            "families" to mine.map { family ->
                mapOf(
                    "id" to family.id, "householdName" to family.householdName, "parentName" to family.parentName,
                    "parentGuardianTwoName" to family.parentGuardianTwoName,
                    "secondaryParentInviteName" to family.inviteName, "secondaryParentInviteEmail" to family.inviteEmail,
                    "secondaryParentInvitedAtMillis" to family.invitedAtMillis,
                    "hasParentPin" to (family.parentPin.length >= 4), "parentPin" to family.parentPin,
                    "isDefault" to family.isDefault, "children" to family.children,
                )
            },
            "activeFamilyId" to activeFamily(account)?.id.orEmpty(),
            "billing" to billing(activeFamily(account)),
            "devices" to devices.values.filter { device -> mine.any { it.id == device.text("familyId") } }.map(::withAssignedChildren),
        )
    }

    companion object {
        const val LINK_CODE_LIFETIME_MS = 10 * 60 * 1000L
        private const val POLL_AFTER_MS = 5_000L
        private val COMMAND_TYPES = setOf("find_me", "locate", "screenshot_request", "camera_shot_request")
        private val TERMINAL_STATUSES =
            setOf("completed", "failed", "cancelled", "expired", "unsupported", "interactive_required", "manual_required")

        @JvmStatic
        fun main(args: Array<String>) {
            val port = FamilyBackendStandIn().start(args.firstOrNull()?.toInt() ?: 8787)
            println("Altania family backend stand-in on http://127.0.0.1:$port/api")
        }
    }
}
