// Stand-in for Supabase's PostgREST (test/dev only): /rest/v1/<table> with select (select=,
// filters, order, limit, offset), insert, upsert (on_conflict + resolution=merge/ignore-duplicates),
// update and delete, answering with PostgREST's status codes, headers and error JSON. Every value
// goes to PostgreSQL as a parameter; table and column names are checked against the schema cache.
'use strict';

const { SCHEMA, ident } = require('./db');

class PgrstError extends Error {
  constructor(status, code, message, details = null, hint = null) {
    super(message);
    this.status = status;
    this.body = { code, details, hint, message };
  }
}

const RESERVED = new Set(['select', 'limit', 'offset', 'order', 'columns', 'on_conflict']);
const OPERATORS = { eq: '=', neq: '<>', gt: '>', gte: '>=', lt: '<', lte: '<=', like: 'LIKE', ilike: 'ILIKE' };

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

/** select=a,b or * -> [{column}] (null for *); every name must be a column of the table. */
function parseSelect(table, raw) {
  const text = raw == null || raw.trim() === '' ? '*' : raw;
  const items = [];
  for (const piece of text.split(',')) {
    const item = piece.trim();
    if (item === '*') return null;
    if (!/^[A-Za-z_][A-Za-z0-9_]*$/.test(item)) {
      throw new PgrstError(400, 'PGRST100', `"failed to parse select parameter (${text})"`,
        `unsupported select item "${item}" (this stand-in takes column names and *)`);
    }
    items.push({ column: requireColumn(table, item) });
  }
  return items;
}

function projection(source, items) {
  if (!items) return `${source}.*`;
  return items.map((i) => `${source}.${ident(i.column)}`).join(', ');
}

/** Splits the body of in.(a,"b,c",d) into values, honouring double quotes and backslashes. */
function parseList(raw, key) {
  if (!raw.startsWith('(') || !raw.endsWith(')')) {
    throw new PgrstError(400, 'PGRST100', `"failed to parse filter (in.${raw})"`, 'expecting "(" ... ")"');
  }
  const body = raw.slice(1, -1);
  const values = [];
  let cur = '';
  let quoted = false;
  let wasQuoted = false;
  for (let i = 0; i < body.length; i++) {
    const ch = body[i];
    if (quoted) {
      if (ch === '\\' && i + 1 < body.length) cur += body[++i];
      else if (ch === '"') quoted = false;
      else cur += ch;
    } else if (ch === '"') {
      quoted = true;
      wasQuoted = true;
    } else if (ch === ',') {
      values.push(wasQuoted ? cur : cur.trim());
      cur = '';
      wasQuoted = false;
    } else {
      cur += ch;
    }
  }
  if (quoted) throw new PgrstError(400, 'PGRST100', `"failed to parse filter (${key})"`, 'unterminated quote');
  if (body.length > 0) values.push(wasQuoted ? cur : cur.trim());
  return values;
}

/** Builds the WHERE clause from col=op.value parameters; values are appended to params. */
function buildWhere(table, query, params, alias) {
  const clauses = [];
  for (const [key, raw] of query.entries()) {
    if (RESERVED.has(key)) continue;
    if (key === 'or' || key === 'and' || key === 'not.or' || key === 'not.and') {
      throw new PgrstError(400, 'PGRST100', `"failed to parse logic tree (${raw})"`,
        'logical or/and filters are not served by this stand-in');
    }
    const column = requireColumn(table, key);
    let rest = raw;
    let negate = false;
    if (rest.startsWith('not.')) {
      negate = true;
      rest = rest.slice(4);
    }
    const dot = rest.indexOf('.');
    const op = dot < 0 ? rest : rest.slice(0, dot);
    const value = dot < 0 ? null : rest.slice(dot + 1);
    const col = `${alias}.${ident(column)}`;
    let clause;
    if (value === null) {
      throw new PgrstError(400, 'PGRST100', `"failed to parse filter (${raw})"`, `unexpected end of input expecting operator value`);
    } else if (OPERATORS[op]) {
      params.push(op === 'like' || op === 'ilike' ? value.replace(/\*/g, '%') : value);
      clause = `${col} ${OPERATORS[op]} $${params.length}`;
    } else if (op === 'is') {
      const v = value.toLowerCase();
      if (v === 'null') clause = `${col} IS NULL`;
      else if (v === 'not_null') clause = `${col} IS NOT NULL`;
      else if (v === 'true') clause = `${col} IS TRUE`;
      else if (v === 'false') clause = `${col} IS FALSE`;
      else if (v === 'unknown') clause = `${col} IS UNKNOWN`;
      else throw new PgrstError(400, 'PGRST100', `"failed to parse filter (${raw})"`, 'is. takes null, not_null, true, false or unknown');
    } else if (op === 'in') {
      params.push(parseList(value, raw));
      clause = `${col} = ANY($${params.length})`;
    } else {
      throw new PgrstError(400, 'PGRST100', `"failed to parse filter (${raw})"`,
        `unexpected "${op}" expecting "not" or operator (eq, neq, gt, gte, lt, lte, like, ilike, is, in)`);
    }
    clauses.push(negate ? `NOT (${clause})` : clause);
  }
  return clauses.length ? ` WHERE ${clauses.join(' AND ')}` : '';
}

function buildOrder(table, raw, alias) {
  if (!raw) return '';
  const parts = raw.split(',').map((item) => {
    const [column, ...mods] = item.trim().split('.');
    let sql = `${alias}.${ident(requireColumn(table, column))}`;
    for (const m of mods) {
      if (m === 'asc') sql += ' ASC';
      else if (m === 'desc') sql += ' DESC';
      else if (m === 'nullsfirst') sql += ' NULLS FIRST';
      else if (m === 'nullslast') sql += ' NULLS LAST';
      else throw new PgrstError(400, 'PGRST100', `"failed to parse order (${raw})"`, `unexpected "${m}"`);
    }
    return sql;
  });
  return ` ORDER BY ${parts.join(', ')}`;
}

function nonNegativeInt(name, raw) {
  if (raw == null) return null;
  if (!/^\d+$/.test(raw)) throw new PgrstError(400, 'PGRST100', `"failed to parse ${name} parameter (${raw})"`, 'expecting a non-negative integer');
  return Number(raw);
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

  /** Handles /rest/v1/<rest>; body is the request text (null for GET/HEAD/DELETE). */
  async handle(req, res, pathRest, query, bodyText) {
    try {
      const method = req.method;
      const profile = method === 'GET' || method === 'HEAD' ? req.headers['accept-profile'] : req.headers['content-profile'];
      if (profile && profile !== SCHEMA) {
        throw new PgrstError(406, 'PGRST106', `The schema must be one of the following: ${SCHEMA}`);
      }
      if (pathRest === '' ) {
        throw new PgrstError(404, 'PGRST125', 'Invalid path specified in request URL');
      }
      if (pathRest.startsWith('rpc/')) {
        throw new PgrstError(404, 'PGRST202', `Could not find the function ${SCHEMA}.${pathRest.slice(4)} in the schema cache`);
      }
      const tableName = decodeURIComponent(pathRest);
      const table = await this.schema.table(tableName);
      if (!table) {
        throw new PgrstError(404, 'PGRST205', `Could not find the table '${SCHEMA}.${tableName}' in the schema cache`);
      }
      const prefer = parsePrefer(req.headers.prefer);
      const wantsObject = String(req.headers.accept || '').includes('application/vnd.pgrst.object+json');
      let result;
      if (method === 'GET' || method === 'HEAD') result = await this.select(table, query, prefer);
      else if (method === 'POST') result = await this.insert(table, query, prefer, parseBody(bodyText));
      else if (method === 'PATCH') result = await this.update(table, query, prefer, parseBody(bodyText));
      else if (method === 'DELETE') result = await this.remove(table, query, prefer);
      else throw new PgrstError(405, 'PGRST117', `Unsupported HTTP method: ${method}`);
      this.reply(res, method, result, wantsObject);
    } catch (err) {
      const e = fromPgError(err);
      if (e.status >= 500) console.error('rest error:', err);
      sendJson(res, e.status, JSON.stringify(e.body));
    }
  }

  reply(res, method, result, wantsObject) {
    const headers = {};
    if (result.contentRange) headers['Content-Range'] = result.contentRange;
    if (result.rows === null) {
      // return=minimal
      const status = method === 'POST' ? 201 : 204;
      res.writeHead(status, headers);
      res.end();
      return;
    }
    let body = `[${result.rows.join(',')}]`;
    if (wantsObject) {
      if (result.rows.length !== 1) {
        throw new PgrstError(406, 'PGRST116', 'JSON object requested, multiple (or no) rows returned',
          `The result contains ${result.rows.length} rows`);
      }
      body = result.rows[0];
    }
    const status = method === 'POST' ? 201 : 200;
    if (method === 'HEAD') {
      res.writeHead(status, { ...headers, 'Content-Type': 'application/json; charset=utf-8' });
      res.end();
      return;
    }
    sendJson(res, status, body, headers);
  }

  async select(table, query, prefer) {
    const items = parseSelect(table, query.get('select'));
    const params = [];
    const where = buildWhere(table, query, params, 't');
    const order = buildOrder(table, query.get('order'), 't');
    const limit = nonNegativeInt('limit', query.get('limit'));
    const offset = nonNegativeInt('offset', query.get('offset'));
    let sql = `SELECT row_to_json(r)::text AS rec FROM (SELECT ${projection('t', items)} FROM ${ident(SCHEMA)}.${ident(table.name)} t${where}${order}`;
    const base = params.length;
    if (limit !== null) { params.push(limit); sql += ` LIMIT $${params.length}`; }
    if (offset !== null) { params.push(offset); sql += ` OFFSET $${params.length}`; }
    sql += ') r';
    const { rows } = await this.pool.query(sql, params);
    let total = '*';
    if (prefer.count === 'exact' || prefer.count === 'planned' || prefer.count === 'estimated') {
      const c = await this.pool.query(`SELECT count(*)::bigint AS n FROM ${ident(SCHEMA)}.${ident(table.name)} t${where}`, params.slice(0, base));
      total = String(c.rows[0].n);
    }
    const first = offset || 0;
    const contentRange = rows.length ? `${first}-${first + rows.length - 1}/${total}` : `*/${total}`;
    return { rows: rows.map((r) => r.rec), contentRange };
  }

  /** Runs a write in one transaction; events go out to Realtime after the commit. */
  async write(fn) {
    const { rows, events } = await this.writes.run(async () => {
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
    return rows;
  }

  /** SELECT list for "WITH w AS (... RETURNING *)": the full record, plus the projection asked for. */
  static returningSelect(items) {
    const proj = items ? `, (SELECT row_to_json(p) FROM (SELECT ${projection('w', items)}) p)::text AS proj` : '';
    return `SELECT row_to_json(w)::text AS rec${proj} FROM w`;
  }

  static outputRows(prefer, items, rows) {
    if (prefer.return !== 'representation') return null;
    return rows.map((r) => (items ? r.proj : r.rec));
  }

  async insert(table, query, prefer, body) {
    const rows = Array.isArray(body) ? body : [body];
    if (rows.some((r) => r === null || typeof r !== 'object' || Array.isArray(r))) {
      throw new PgrstError(400, 'PGRST102', 'All object keys must match', 'the body must be an object or an array of objects');
    }
    const items = prefer.return === 'representation' ? parseSelect(table, query.get('select')) : null;
    const cols = columnsOfBody(table, rows, query.get('columns'));
    const missingDefault = prefer.missing === 'default';
    const resolution = prefer.resolution; // merge-duplicates | ignore-duplicates | undefined
    let conflict = null;
    if (resolution === 'merge-duplicates' || resolution === 'ignore-duplicates') {
      const raw = query.get('on_conflict');
      conflict = raw ? raw.split(',').map((c) => requireColumn(table, c.trim())) : table.primaryKey;
      if (!conflict.length) {
        throw new PgrstError(400, '42P10', 'there is no unique or exclusion constraint matching the ON CONFLICT specification');
      }
    } else if (query.get('on_conflict')) {
      // PostgREST ignores on_conflict without a resolution preference: a plain insert.
    }
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    if (rows.length === 0) return { rows: prefer.return === 'representation' ? [] : null, contentRange: '*/*' };

    const result = await this.write(async (client) => {
      // Rows already holding the conflict keys: their old values, for UPDATE events.
      const old = new Map();
      if (conflict && resolution === 'merge-duplicates') {
        const params = [];
        const tuples = rows.map((r) => `(${conflict.map((c) => { params.push(toParam(r[c])); return `$${params.length}`; }).join(', ')})`);
        const sql = `SELECT row_to_json(t)::text AS rec FROM ${tableSql} t WHERE (${conflict.map((c) => `t.${ident(c)}`).join(', ')}) IN (${tuples.join(', ')}) FOR UPDATE`;
        for (const r of (await client.query(sql, params)).rows) {
          const obj = JSON.parse(r.rec);
          old.set(keyOf(obj, conflict), obj);
        }
      }
      let out = [];
      if (cols.length === 0) {
        for (let i = 0; i < rows.length; i++) {
          const sql = `WITH w AS (INSERT INTO ${tableSql} DEFAULT VALUES RETURNING *) ${Rest.returningSelect(items)}`;
          out = out.concat((await client.query(sql)).rows);
        }
      } else {
        const params = [];
        const values = rows.map((r) => `(${cols.map((c) => {
          if (!(c in r) && missingDefault) return 'DEFAULT';
          params.push(toParam(r[c]));
          return `$${params.length}`;
        }).join(', ')})`);
        let sql = `INSERT INTO ${tableSql} AS t (${cols.map(ident).join(', ')}) VALUES ${values.join(', ')}`;
        if (conflict) {
          sql += ` ON CONFLICT (${conflict.map(ident).join(', ')}) `;
          sql += resolution === 'ignore-duplicates'
            ? 'DO NOTHING'
            : `DO UPDATE SET ${cols.map((c) => `${ident(c)} = EXCLUDED.${ident(c)}`).join(', ')}`;
        }
        out = (await client.query(`WITH w AS (${sql} RETURNING *) ${Rest.returningSelect(items)}`, params)).rows;
      }
      const events = out.map((r) => {
        const record = JSON.parse(r.rec);
        const before = conflict ? old.get(keyOf(record, conflict)) : undefined;
        return before
          ? { type: 'UPDATE', table, record, old_record: before }
          : { type: 'INSERT', table, record };
      });
      return { rows: out, events };
    });
    return { rows: Rest.outputRows(prefer, items, result), contentRange: '*/*' };
  }

  async update(table, query, prefer, body) {
    if (body === null || typeof body !== 'object' || Array.isArray(body)) {
      throw new PgrstError(400, 'PGRST102', 'Empty or invalid json', 'PATCH takes one JSON object');
    }
    if (query.get('limit') || query.get('offset')) {
      throw new PgrstError(400, 'PGRST100', 'limit/offset on PATCH is not served by this stand-in');
    }
    const items = prefer.return === 'representation' ? parseSelect(table, query.get('select')) : null;
    const cols = columnsOfBody(table, [body], query.get('columns'));
    if (cols.length === 0) return { rows: prefer.return === 'representation' ? [] : null, contentRange: '*/*' };
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    const key = table.primaryKey.length ? table.primaryKey : table.columns.map((c) => c.name);
    const result = await this.write(async (client) => {
      const oldParams = [];
      const oldSql = `SELECT row_to_json(t)::text AS rec FROM ${tableSql} t${buildWhere(table, query, oldParams, 't')} FOR UPDATE`;
      const old = new Map();
      for (const r of (await client.query(oldSql, oldParams)).rows) {
        const obj = JSON.parse(r.rec);
        old.set(keyOf(obj, key), obj);
      }
      const params = [];
      const sets = cols.map((c) => { params.push(toParam(body[c])); return `${ident(c)} = $${params.length}`; });
      const where = buildWhere(table, query, params, 't');
      const sql = `WITH w AS (UPDATE ${tableSql} AS t SET ${sets.join(', ')}${where} RETURNING t.*) ${Rest.returningSelect(items)}`;
      const out = (await client.query(sql, params)).rows;
      const events = out.map((r) => {
        const record = JSON.parse(r.rec);
        return { type: 'UPDATE', table, record, old_record: old.get(keyOf(record, key)) || record };
      });
      return { rows: out, events };
    });
    return { rows: Rest.outputRows(prefer, items, result), contentRange: `0-${Math.max(result.length - 1, 0)}/*` };
  }

  async remove(table, query, prefer) {
    if (query.get('limit') || query.get('offset')) {
      throw new PgrstError(400, 'PGRST100', 'limit/offset on DELETE is not served by this stand-in');
    }
    const items = prefer.return === 'representation' ? parseSelect(table, query.get('select')) : null;
    const tableSql = `${ident(SCHEMA)}.${ident(table.name)}`;
    const result = await this.write(async (client) => {
      const params = [];
      const where = buildWhere(table, query, params, 't');
      const sql = `WITH w AS (DELETE FROM ${tableSql} AS t${where} RETURNING t.*) ${Rest.returningSelect(items)}`;
      const out = (await client.query(sql, params)).rows;
      const events = out.map((r) => ({ type: 'DELETE', table, old_record: JSON.parse(r.rec) }));
      return { rows: out, events };
    });
    return { rows: Rest.outputRows(prefer, items, result), contentRange: `0-${Math.max(result.length - 1, 0)}/*` };
  }
}

function keyOf(obj, cols) {
  return JSON.stringify(cols.map((c) => (obj[c] === undefined ? null : obj[c])));
}

function sendJson(res, status, body, headers = {}) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', ...headers });
  res.end(body);
}

module.exports = { Rest, PgrstError, sendJson };
