-- Qualador server schema (PostgreSQL): the tables the app reads and writes through PostgREST and
-- Realtime. Column names are the JSON keys of the app's @Serializable rows (data/model) and of
-- ContactApi's insert. Safe to load again: every statement is IF NOT EXISTS.

-- One row per lobby: LobbyInsert on create, LobbyRow when checking a code, LobbyTouch on activity.
CREATE TABLE IF NOT EXISTS lobbies (
    lobby_code text PRIMARY KEY,
    created_by text NOT NULL,
    last_seen  timestamptz
);

-- One row per (lobby, user): participants' positions (LobbyLocationUpsert / LobbyLocationRow) and
-- the lobby state rows (alert, emergency, meeting points) kept under reserved user ids.
-- name and last_seen are required because LobbyLocationRow decodes them as non-null.
CREATE TABLE IF NOT EXISTS lobby_locations (
    id         uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    lobby_code text NOT NULL,
    user_id    text NOT NULL,
    name       text NOT NULL,
    lat        double precision,
    lng        double precision,
    accuracy   double precision,
    last_seen  timestamptz NOT NULL DEFAULT now(),
    session_id text,
    CONSTRAINT lobby_locations_lobby_code_user_id_key UNIQUE (lobby_code, user_id)
);

-- Messages from the Contact screen.
CREATE TABLE IF NOT EXISTS support_messages (
    id         uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    name       text NOT NULL,
    email      text NOT NULL,
    message    text NOT NULL
);
