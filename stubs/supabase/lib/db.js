// Stand-in for Supabase (test/dev only): the PostgreSQL connection and the schema cache (tables,
// columns, keys of schema "public", read from information_schema) that every other part checks
// table and column names against.
'use strict';

const { Pool } = require('pg');

const SCHEMA = 'public';

function createPool() {
  // Connection settings come from the usual PG* variables; the defaults match stand-ins.sh.
  return new Pool({
    host: process.env.PGHOST || '127.0.0.1',
    port: Number(process.env.PGPORT || 54329),
    database: process.env.PGDATABASE || 'qualador',
    user: process.env.PGUSER || 'postgres',
    password: process.env.PGPASSWORD || undefined,
    max: 8,
    // JSON built by Postgres renders timestamptz in the session time zone: UTC, as on Supabase.
    options: '-c TimeZone=UTC',
  });
}

/** Quotes an identifier. Only names taken from the schema cache are ever passed here. */
function ident(name) {
  return '"' + String(name).replace(/"/g, '""') + '"';
}

class SchemaCache {
  constructor(pool) {
    this.pool = pool;
    this.tables = new Map(); // name -> { name, columns: [{name, type}], columnSet, primaryKey: [] }
    this.loadedAt = 0;
  }

  async load() {
    const cols = await this.pool.query(
      `SELECT c.table_name, c.column_name, c.udt_name
         FROM information_schema.columns c
         JOIN information_schema.tables t
           ON t.table_schema = c.table_schema AND t.table_name = c.table_name
        WHERE c.table_schema = $1 AND t.table_type IN ('BASE TABLE', 'VIEW')
        ORDER BY c.table_name, c.ordinal_position`,
      [SCHEMA],
    );
    const keys = await this.pool.query(
      `SELECT k.table_name, k.column_name
         FROM information_schema.table_constraints tc
         JOIN information_schema.key_column_usage k
           ON k.constraint_schema = tc.constraint_schema AND k.constraint_name = tc.constraint_name
          AND k.table_name = tc.table_name
        WHERE tc.table_schema = $1 AND tc.constraint_type = 'PRIMARY KEY'
        ORDER BY k.table_name, k.ordinal_position`,
      [SCHEMA],
    );
    const tables = new Map();
    for (const r of cols.rows) {
      let t = tables.get(r.table_name);
      if (!t) {
        t = { name: r.table_name, columns: [], columnSet: new Set(), primaryKey: [] };
        tables.set(r.table_name, t);
      }
      t.columns.push({ name: r.column_name, type: r.udt_name });
      t.columnSet.add(r.column_name);
    }
    for (const r of keys.rows) {
      const t = tables.get(r.table_name);
      if (t) t.primaryKey.push(r.column_name);
    }
    this.tables = tables;
    this.loadedAt = Date.now();
  }

  /** The table, reloading the cache once (at most every 2 s) when the name is unknown. */
  async table(name) {
    if (!this.tables.has(name) && Date.now() - this.loadedAt > 2000) await this.load();
    return this.tables.get(name) || null;
  }
}

/**
 * Runs write transactions one after another. Only this server writes, so each write sees the rows
 * as they were just before it, which is what the old_record of a change event needs.
 */
class WriteQueue {
  constructor() {
    this.tail = Promise.resolve();
  }

  run(fn) {
    const result = this.tail.then(fn, fn);
    this.tail = result.catch(() => {});
    return result;
  }
}

module.exports = { SCHEMA, createPool, ident, SchemaCache, WriteQueue };
