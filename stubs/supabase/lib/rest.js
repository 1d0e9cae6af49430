// Stand-in for Supabase's PostgREST (test/dev only): /rest/v1/<table> with select (select=, eq
// filters, limit), insert, upsert (on_conflict + resolution=merge-duplicates), update and delete
// with eq filters, answering with PostgREST's status codes and error JSON (writes: return=minimal).
// Every value goes to PostgreSQL as a parameter; table and column names are checked against the
// schema cache.
'use strict';

const { SCHEMA, ident } = require('./db');

class PgrstError extends Error {
  constructor(status, code, message, details = null, hint = null) {
    super(message);
    this.status = status;
    this.body = { code, details, hint, message };
  }
}

const RESERVED = new Set(['select', 'limit', 'columns', 'on_conflict']);

/** Status PostgREST gives a PostgreSQL error, by SQLSTATE. */
function statusForPgError(code) {
  if (!code) return 500;
  if (code === '23505' || code === '23503' || code === '23P01') return 409;
  if (code === '42P01' || code === '42883') return 404;
  if (code === '42501') return 403;
  if (code === '25006') return 405;
  if (code === '53400' || code === '54001') return 500;
  const cls = code.slice(0, 2);
  if (cls === '08' || cls === '53' || cls === '57') return 503;
  if (cls === '22' || cls === '23' || cls === '42' || code === 'P0001') return 400;
  return 500;
}

function fromPgError(err) {
  if (err instanceof PgrstError) return err;
  if (err && typeof err.code === 'string' && err.severity) {
    return new PgrstError(statusForPgError(err.code), err.code, err.message, err.detail || null, err.hint || null);
  }
  if (err && (err.code === 'ECONNREFUSED' || err.code === 'ENOENT' || err.code === 'ECONNRESET')) {
    return new PgrstError(503, 'PGRST000', 'Could not connect to the database', String(err.message), null);
  }
  return new PgrstError(500, 'PGRST000', (err && err.message) || 'Internal error', null, null);
}

function parsePrefer(header) {
  const prefer = {};
  for (const part of String(header || '').split(',')) {
    const [k, v] = part.split('=').map((s) => s && s.trim());
    if (k) prefer[k] = v === undefined ? true : v;
  }
  return prefer;
}

function columnNotFound(table, column) {
  return new PgrstError(400, '42703', `column ${table.name}.${column} does not exist`);
}

function requireColumn(table, column) {
  if (!table.columnSet.has(column)) throw columnNotFound(table, column);
  return column;
}

/** select=a,b or * -> the SELECT list over t; every name must be a column of the table. */
function projection(table, raw) {
  const text = raw == null || raw.trim() === '' ? '*' : raw;
  const columns = [];
  for (const piece of text.split(',')) {
    const item = piece.trim();
    if (item === '*') return 't.*';
    if (!/^[A-Za-z_][A-Za-z0-9_]*$/.test(item)) {
      throw new PgrstError(400, 'PGRST100', `"failed to parse select parameter (${text})"`,
        `unsupported select item "${item}" (this stand-in takes column names and *)`);
    }
    columns.push(`t.${ident(requireColumn(table, item))}`);
  }
  return columns.join(', ');
}

/** Builds the WHERE clause over t from col=eq.value parameters; values are appended to params. */
function buildWhere(table, query, params) {
  const clauses = [];
  for (const [key, raw] of query.entries()) {
    if (RESERVED.has(key)) continue;
    const column = requireColumn(table, key);
    if (!raw.startsWith('eq.')) {
      throw new PgrstError(400, 'PGRST100', `"failed to parse filter (${raw})"`, 'this stand-in takes eq filters only');
    }
    params.push(raw.slice(3));
    clauses.push(`t.${ident(column)} = $${params.length}`);
  }
  return clauses.length ? ` WHERE ${clauses.join(' AND ')}` : '';
}

/** A JSON body value as a text parameter; PostgreSQL converts it to the column's type. */
function toParam(v) {
  if (v === null || v === undefined) return null;
  if (typeof v === 'object') return JSON.stringify(v);
  return String(v);
}

function parseBody(text) {
  if (text == null || text.trim() === '') throw new PgrstError(400, 'PGRST102', 'Empty or invalid json');
  try {
    return JSON.parse(text);
  } catch (e) {
    throw new PgrstError(400, 'PGRST102', 'Empty or invalid json', String(e.message));
  }
}

function columnsOfBody(table, rows, columnsParam) {
  let cols;
  if (columnsParam != null) {
    cols = columnsParam.split(',').map((c) => c.trim()).filter(Boolean);
  } else {
    const seen = new Set();
    cols = [];
    for (const r of rows) for (const k of Object.keys(r)) if (!seen.has(k)) { seen.add(k); cols.push(k); }
  }
  for (const c of cols) {
    if (!table.columnSet.has(c)) {
      throw new PgrstError(400, 'PGRST204', `Could not find the '${c}' column of '${table.name}' in the schema cache`);
    }
  }
  return cols;
}

class Rest {
  constructor(pool, schema, writes, realtime) {
    this.pool = pool;
    this.schema = schema;
    this.writes = writes;
    this.realtime = realtime;
  }

  /** Handles /rest/v1/<rest>; body is the request text (null for GET/DELETE). */
  async handle(req, res, pathRest, query, bodyText) {
    try {
      const method = req.method;
      const profile = method === 'GET' ? req.headers['accept-profile'] : req.headers['content-profile'];
      if (profile && profile !== SCHEMA) {
        throw new PgrstError(406, 'PGRST106', `The schema must be one of the following: ${SCHEMA}`);
      }
      const tableName = decodeURIComponent(pathRest);
      const table = await this.schema.table(tableName);
      if (!table) {
        throw new PgrstError(404, 'PGRST205', `Could not find the table '${SCHEMA}.${tableName}' in the schema cache`);
      }
      if (method === 'GET') return sendJson(res, 200, `[${(await this.select(table, query)).join(',')}]`);
      if (method === 'POST') await this.insert(table, query, parsePrefer(req.headers.prefer), parseBody(bodyText));
      else if (method === 'PATCH') await this.update(table, query, parseBody(bodyText));
      else if (method === 'DELETE') await this.remove(table, query);
      else throw new PgrstError(405, 'PGRST117', `Unsupported HTTP method: ${method}`);
      // return=minimal
      res.writeHead(method === 'POST' ? 201 : 204);
      res.end();
    } catch (err) {
      const e = fromPgError(err);
      if (e.status >= 500) console.error('rest error:', err);
      sendJson(res, e.status, JSON.stringify(e.body));
    }
  }

  async select(table, query) {
    const params = [];
    let sql = `SELECT row_to_json(r)::text AS rec FROM (SELECT ${projection(table, query.get('select'))} FROM ${ident(SCHEMA)}.${ident(table.name)} t${buildWhere(table, query, params)}`;
    const limit = query.get('limit');
    if (limit !== null) {
      if (!/^\d+$/.test(limit)) throw new PgrstError(400, 'PGRST100', `"failed to parse limit parameter (${limit})"`, 'expecting a non-negative integer');
      params.push(Number(limit));
      sql += ` LIMIT $${params.length}`;
    }
    const { rows } = await this.pool.query(`${sql}) r`, params);
    return rows.map((r) => r.rec);
  }

  /** Runs a write in one transaction; events go out to Realtime after the commit. */
  async write(fn) {
    const events = await this.writes.run(async () => {
      const client = await this.pool.connect();
      try {
        await client.query('BEGIN');
        const out = await fn(client);
        await client.query('COMMIT');
        return out;
      } catch (e) {
        await client.query('ROLLBACK').catch(() => {});
        throw e;
      } finally {
        client.release();
      }
    });
    if (this.realtime && events.length) this.realtime.publishChanges(events);
  }

  async insert(table, query, prefer, body) {
    const rows = Array.isArray(body) ? body : [body];
    if (rows.some((r) => r === null || typeof r !== 'object' || Array.isArray(r))) {
      throw new PgrstError(400, 'PGRST102', 'All object keys must match', 'the body must be an object or an array of objects');
    }
    const cols = columnsOfBody(table, rows, query.get('columns'));
    // An upsert names its conflict columns.
    const conflict = prefer.resolution === 'merge-duplicates'
      ? String(query.get('on_conflict')).split(',').map((c) => requireColumn(table, c.trim()))
      : null;
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    if (rows.length === 0) return;

    await this.write(async (client) => {
      // Rows already holding the conflict keys: their old values, for UPDATE events.
      const old = new Map();
      if (conflict) {
        const params = [];
        const tuples = rows.map((r) => `(${conflict.map((c) => { params.push(toParam(r[c])); return `$${params.length}`; }).join(', ')})`);
        const sql = `SELECT row_to_json(t)::text AS rec FROM ${tableSql} t WHERE (${conflict.map((c) => `t.${ident(c)}`).join(', ')}) IN (${tuples.join(', ')}) FOR UPDATE`;
        for (const r of (await client.query(sql, params)).rows) {
          const obj = JSON.parse(r.rec);
          old.set(keyOf(obj, conflict), obj);
        }
      }
      const params = [];
      const values = rows.map((r) => `(${cols.map((c) => { params.push(toParam(r[c])); return `$${params.length}`; }).join(', ')})`);
      let sql = `INSERT INTO ${tableSql} AS t (${cols.map(ident).join(', ')}) VALUES ${values.join(', ')}`;
      if (conflict) {
        sql += ` ON CONFLICT (${conflict.map(ident).join(', ')}) DO UPDATE SET ${cols.map((c) => `${ident(c)} = EXCLUDED.${ident(c)}`).join(', ')}`;
      }
      const out = (await client.query(`${sql} RETURNING row_to_json(t)::text AS rec`, params)).rows;
      return out.map((r) => {
        const record = JSON.parse(r.rec);
        const before = conflict ? old.get(keyOf(record, conflict)) : undefined;
        return before
          ? { type: 'UPDATE', table, record, old_record: before }
          : { type: 'INSERT', table, record };
      });
    });
  }

  async update(table, query, body) {
    if (body === null || typeof body !== 'object' || Array.isArray(body)) {
      throw new PgrstError(400, 'PGRST102', 'Empty or invalid json', 'PATCH takes one JSON object');
    }
    const cols = columnsOfBody(table, [body], query.get('columns'));
    if (cols.length === 0) return;
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    const key = table.primaryKey.length ? table.primaryKey : table.columns.map((c) => c.name);
    await this.write(async (client) => {
      const oldParams = [];
      const oldSql = `SELECT row_to_json(t)::text AS rec FROM ${tableSql} t${buildWhere(table, query, oldParams)} FOR UPDATE`;
      const old = new Map();
      for (const r of (await client.query(oldSql, oldParams)).rows) {
        const obj = JSON.parse(r.rec);
        old.set(keyOf(obj, key), obj);
      }
      const params = [];
      const sets = cols.map((c) => { params.push(toParam(body[c])); return `${ident(c)} = $${params.length}`; });
      const where = buildWhere(table, query, params);
      const sql = `UPDATE ${tableSql} AS t SET ${sets.join(', ')}${where} RETURNING row_to_json(t)::text AS rec`;
      return (await client.query(sql, params)).rows.map((r) => {
        const record = JSON.parse(r.rec);
        return { type: 'UPDATE', table, record, old_record: old.get(keyOf(record, key)) || record };
      });
    });
  }

  async remove(table, query) {
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    await this.write(async (client) => {
      const params = [];
      const sql = `DELETE FROM ${tableSql} AS t${buildWhere(table, query, params)} RETURNING row_to_json(t)::text AS rec`;
      return (await client.query(sql, params)).rows.map((r) => ({ type: 'DELETE', table, old_record: JSON.parse(r.rec) }));
    });
  }
}

function keyOf(obj, cols) {
  return JSON.stringify(cols.map((c) => (obj[c] === undefined ? null : obj[c])));
}

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(body);
}

module.exports = { Rest, sendJson };
