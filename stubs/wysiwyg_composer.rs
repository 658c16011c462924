// Stand-in for the native composer library `uniffi_wysiwyg_composer`, which cannot be had here:
// a plain model of formatted text behind the same C functions and wire format, for the tests.
#![allow(unreachable_code)]
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex};

#[repr(C)]
pub struct RB { cap: i64, len: i64, data: *mut u8 }
impl Default for RB { fn default() -> Self { RB { cap: 0, len: 0, data: std::ptr::null_mut() } } }
#[repr(C)]
pub struct St { code: i8, err: RB }

fn rb(v: Vec<u8>) -> RB {
    let mut v = std::mem::ManuallyDrop::new(v);
    RB { cap: v.capacity() as i64, len: v.len() as i64, data: v.as_mut_ptr() }
}
fn take(b: RB) -> Vec<u8> {
    if b.data.is_null() { vec![] } else { unsafe { Vec::from_raw_parts(b.data, b.len as usize, b.cap as usize) } }
}
fn s(b: RB) -> String { String::from_utf8_lossy(&take(b)).into_owned() }

struct W(Vec<u8>);
impl W {
    fn i(&mut self, x: usize) -> &mut Self { self.0.extend((x as i32).to_be_bytes()); self }
    fn s(&mut self, s: &str) -> &mut Self { self.i(s.len()); self.0.extend(s.as_bytes()); self }
}
struct R(Vec<u8>, usize);
impl R {
    fn i(&mut self) -> usize { self.1 += 4; i32::from_be_bytes(self.0[self.1 - 4..self.1].try_into().unwrap()) as usize }
    fn s(&mut self) -> String { let n = self.i(); self.1 += n; String::from_utf8_lossy(&self.0[self.1 - n..self.1]).into_owned() }
}
fn attrs(b: RB) -> Vec<(String, String)> { let mut r = R(take(b), 0); let n = r.i(); (0..n).map(|_| (r.s(), r.s())).collect() }
// A suggestion's range: its start and end follow the key and the text.
fn sug(b: RB) -> (usize, usize) { let mut r = R(take(b), 0); r.s(); r.s(); (r.i(), r.i()) }

fn call<T: Default>(st: *mut St, f: impl FnOnce() -> Result<T, String>) -> T {
    let (code, msg) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(r)) => return r,
        Ok(Err(e)) => (1, W(vec![]).s(&e).0.clone()),
        Err(p) => (2, p.downcast_ref::<&str>().unwrap_or(&"panic").as_bytes().to_vec()),
    };
    unsafe { (*st).code = code; (*st).err = rb(msg) }
    T::default()
}

struct Link { url: String, attrs: Vec<(String, String)>, mention: bool }
fn link(url: String, attrs: Vec<(String, String)>, mention: bool) -> Option<Arc<Link>> { Some(Arc::new(Link { url, attrs, mention })) }
// One UTF-16 unit: formats as bits (strong, em, u, del, code) and the link it is part of.
#[derive(Clone)]
struct U { c: u16, f: u8, l: Option<Arc<Link>> }
// Paragraphs are split at '\n'; p holds each one's kind (0 plain, 1 ordered, 2 unordered item,
// 3 quote, 4 code block) and list depth. s..e is the selection.
#[derive(Clone)]
struct Doc { t: Vec<U>, p: Vec<(u8, usize)>, s: usize, e: usize }
impl Default for Doc { fn default() -> Self { Doc { t: vec![], p: vec![(0, 0)], s: 0, e: 0 } } }
// pend: formats toggled at a collapsed cursor, for the next typed text.
#[derive(Default)]
struct M { d: Doc, undo: Vec<Doc>, redo: Vec<Doc>, pend: u8, pats: Vec<String> }

const TAGS: [&str; 5] = ["strong", "em", "u", "del", "code"];
const MD: [&str; 5] = ["**", "*", "<u>", "~~", "`"];
fn same(a: &Option<Arc<Link>>, b: &Option<Arc<Link>>) -> bool {
    match (a, b) { (Some(x), Some(y)) => Arc::ptr_eq(x, y), (None, None) => true, _ => false }
}
// Splits units into runs of the same formats and link.
fn runs(t: &[U]) -> Vec<&[U]> {
    let (mut v, mut a) = (vec![], 0);
    for i in 1..=t.len() { if i == t.len() || t[i].f != t[a].f || !same(&t[i].l, &t[a].l) { v.push(&t[a..i]); a = i } }
    v
}
fn text(t: &[U]) -> String { String::from_utf16_lossy(&t.iter().map(|u| u.c).collect::<Vec<_>>()) }
fn esc(s: &str) -> String { s.replace('&', "&amp;").replace('<', "&lt;").replace('>', "&gt;").replace('"', "&quot;") }
fn unesc(s: &str) -> String { s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") }

// Opening (or closing) tags for a run: the link outermost, then the formats.
fn tags(f: u8, l: &Option<Arc<Link>>, md: bool, msg: bool, close: bool) -> String {
    let mut v: Vec<String> = vec![];
    if let Some(l) = l.as_ref().filter(|l| !l.url.is_empty()) {
        v.push(if md && (msg || !l.mention) { if close { format!("]({})", l.url) } else { "[".into() } }
            else if close { "</a>".into() }
            else {
                let mut a = format!("<a href=\"{}\"", esc(&l.url));
                if !(msg && l.mention) { for (k, x) in &l.attrs { a += &format!(" {}=\"{}\"", k, esc(x)) } }
                a + ">"
            });
    }
    for i in 0..5 {
        if f & 1 << i != 0 {
            v.push(if !md { format!("<{}{}>", if close { "/" } else { "" }, TAGS[i]) } else if close && i == 2 { "</u>".into() } else { MD[i].into() });
        }
    }
    if close { v.reverse() }
    v.concat()
}

// Groups paragraphs (kind, depth, inline content) into blocks: nested lists, quotes, code blocks.
fn blocks(ps: &[(u8, usize, String)]) -> String {
    if ps.len() == 1 && ps[0].0 == 0 { return ps[0].2.clone() }
    let (mut o, mut ls, mut prev) = (String::new(), Vec::<&str>::new(), 0);
    for (k, d, x) in ps.iter().map(|(k, d, x)| (*k, *d, x.as_str())).chain([(9, 0, "")]) {
        let want = if k == 1 || k == 2 { d + 1 } else { 0 };
        let tag = if k == 1 { "ol" } else { "ul" };
        while ls.len() > want || ls.len() == want && want > 0 && ls[want - 1] != tag { o += &format!("</li></{}>", ls.pop().unwrap()) }
        if want > 0 && ls.len() == want { o += "</li><li>" }
        while ls.len() < want { o += &format!("<{}><li>", tag); ls.push(tag) }
        if prev != k {
            o += match prev { 3 => "</blockquote>", 4 => "</code></pre>", _ => "" };
            o += match k { 3 => "<blockquote>", 4 => "<pre><code>", _ => "" };
        } else if k == 4 { o += "\n" }
        o += &match k { 0 | 3 => format!("<p>{}</p>", x), _ => x.to_string() };
        prev = k;
    }
    o
}

fn md_inline(s: &str) -> String {
    let (mut o, mut open, mut r) = (String::new(), Vec::<&str>::new(), s);
    while let Some(c) = r.chars().next() {
        let link = if c == '[' { r.find("](").and_then(|j| r[j..].find(')').map(|k| (j, j + k))) } else { None };
        if let Some((j, k)) = link {
            o += &format!("<a href=\"{}\">{}</a>", &r[j + 2..k], md_inline(&r[1..j]));
            r = &r[k + 1..];
        } else if let Some(&(m, tag)) = [("**", "strong"), ("~~", "del"), ("*", "em"), ("`", "code")].iter().find(|(m, _)| r.starts_with(m)) {
            if open.last() == Some(&tag) { open.pop(); o += &format!("</{}>", tag) } else { open.push(tag); o += &format!("<{}>", tag) }
            r = &r[m.len()..];
        } else { o.push(c); r = &r[c.len_utf8()..] }
    }
    while let Some(t) = open.pop() { o += &format!("</{}>", t) }
    o
}

fn md_html(md: &str) -> String {
    let (mut ps, mut code) = (vec![], false);
    for line in md.split('\n') {
        let t = line.trim_start();
        if t.starts_with("```") { code = !code; continue }
        if code { ps.push((4, 0, esc(line))); continue }
        let d = (line.len() - t.len()) / 4;
        let num = t.find(". ").filter(|&i| i > 0 && t[..i].bytes().all(|c| c.is_ascii_digit()));
        let (k, rest) = if let Some(r) = t.strip_prefix("- ").or(t.strip_prefix("* ")) { (2, r) }
            else if let Some(r) = t.strip_prefix("> ") { (3, r) }
            else if let Some(i) = num { (1, &t[i + 2..]) } else { (0, t) };
        ps.push((k, d, md_inline(rest)));
    }
    blocks(&ps)
}

// Reads the HTML that the writer writes; a tag closed out of order or left open is an error.
fn parse(h: &str) -> Result<Doc, String> {
    let (mut d, mut st, mut first, mut r) = (Doc::default(), Vec::<(String, Option<Arc<Link>>)>::new(), true, h);
    fn kind(st: &[(String, Option<Arc<Link>>)]) -> (u8, usize) {
        let has = |n: &str| st.iter().any(|x| x.0 == n);
        let ls: Vec<_> = st.iter().filter(|x| x.0 == "ol" || x.0 == "ul").collect();
        if has("pre") { (4, 0) } else if let Some(l) = ls.last() { (if l.0 == "ol" { 1 } else { 2 }, ls.len() - 1) } else if has("blockquote") { (3, 0) } else { (0, 0) }
    }
    let brk = |d: &mut Doc, first: &mut bool, k| { if *first { d.p[0] = k } else { d.t.push(U { c: 10, f: 0, l: None }); d.p.push(k) } *first = false };
    while !r.is_empty() {
        if r.starts_with('<') {
            let j = r.find('>').ok_or("unclosed tag")?;
            let tag = &r[1..j];
            r = &r[j + 1..];
            if let Some(n) = tag.strip_prefix('/') {
                if st.pop().map(|x| x.0) != Some(n.trim().to_string()) { return Err(format!("</{}> closes no open tag", n)) }
                continue;
            }
            let name = tag.split_whitespace().next().unwrap_or("").to_string();
            let link = if name == "a" {
                let mut kv: Vec<(String, String)> = tag.split('"').collect::<Vec<_>>().chunks(2).filter(|c| c.len() == 2)
                    .map(|c| (c[0].trim_start_matches("a ").trim().trim_end_matches('=').into(), unesc(c[1]))).collect();
                let url = kv.iter().position(|x| x.0 == "href").map(|i| kv.remove(i).1).unwrap_or_default();
                link(url, kv, false)
            } else { None };
            let block = matches!(name.as_str(), "p" | "li" | "pre");
            st.push((name, link));
            if block { brk(&mut d, &mut first, kind(&st)) }
        } else {
            let j = r.find('<').unwrap_or(r.len());
            let pre = st.iter().any(|x| x.0 == "pre");
            let f = st.iter().filter_map(|x| TAGS.iter().position(|t| *t == x.0)).fold(0, |f, i| f | 1 << i) & if pre { 15 } else { 31 };
            let l = st.iter().rev().find_map(|x| x.1.clone());
            for c in unesc(&r[..j]).encode_utf16() {
                if c == 10 { brk(&mut d, &mut first, kind(&st)) } else { d.t.push(U { c, f, l: l.clone() }); first = false }
            }
            r = &r[j..];
        }
    }
    match st.last() { Some(x) => Err(format!("<{}> left open", x.0)), None => Ok(d) }
}

impl M {
    fn save(&mut self) { self.undo.push(self.d.clone()); self.redo.clear() }
    fn pi(&self, x: usize) -> usize { self.d.t[..x].iter().filter(|u| u.c == 10).count() }
    fn rng(&self, a: usize, b: usize) -> (usize, usize) { let n = self.d.t.len(); (a.min(b).min(n), a.max(b).min(n)) }
    fn paras(&self) -> Vec<(u8, usize, usize, usize)> {
        let mut a = 0;
        self.d.t.split(|u| u.c == 10).zip(&self.d.p).map(|(x, &(k, d))| { a += x.len() + 1; (k, d, a - x.len() - 1, a - 1) }).collect()
    }
    // Replaces a..b, keeping one paragraph entry per '\n'; new paragraphs take the first's kind.
    fn splice(&mut self, a: usize, b: usize, new: Vec<U>) {
        self.save();
        let (p, k, m, n) = (self.pi(a), self.pi(b) - self.pi(a), new.iter().filter(|u| u.c == 10).count(), new.len());
        let kind = self.d.p[p];
        self.d.p.splice(p + 1..p + 1 + k, std::iter::repeat(kind).take(m));
        self.d.t.splice(a..b, new);
        (self.d.s, self.d.e, self.pend) = (a + n, a + n, 0);
    }
    // The formats that text typed at a takes: those before it, with the pending toggles applied.
    fn fmt_at(&self, a: usize) -> u8 { (if a > 0 { self.d.t[a - 1].f } else { 0 }) ^ self.pend }
    fn type_in(&mut self, a: usize, b: usize, s: &str, l: Option<Arc<Link>>) {
        let f = self.fmt_at(a);
        self.splice(a, b, s.encode_utf16().map(|c| U { c, f, l: l.clone() }).collect());
    }
    fn typed(&mut self, s: &str, l: Option<Arc<Link>>) { let (a, b) = (self.d.s, self.d.e); self.type_in(a, b, s, l) }
    fn has(&self, bit: u8) -> bool {
        let d = &self.d;
        if d.s == d.e { self.fmt_at(d.s) & bit != 0 }
        else { d.t[d.s..d.e].iter().filter(|u| u.c != 10).all(|u| u.f & bit != 0) }
    }
    fn fmt(&mut self, bit: u8) {
        let (a, b) = (self.d.s, self.d.e);
        if a == b { self.pend ^= bit; return }
        let on = !self.has(bit);
        self.save();
        for u in &mut self.d.t[a..b] { if on { u.f |= bit } else { u.f &= !bit } }
    }
    fn block(&mut self, kind: u8) {
        let (p0, p1) = (self.pi(self.d.s), self.pi(self.d.e));
        let all = self.d.p[p0..=p1].iter().all(|x| x.0 == kind);
        self.save();
        for x in &mut self.d.p[p0..=p1] { *x = if all { (0, 0) } else { (kind, if kind < 3 { x.1 } else { 0 }) } }
    }
    fn indent(&mut self, up: bool) {
        let (p0, p1) = (self.pi(self.d.s), self.pi(self.d.e));
        self.save();
        for x in &mut self.d.p[p0..=p1] { if x.0 == 1 || x.0 == 2 { x.1 = if up { x.1 + 1 } else { x.1.saturating_sub(1) } } }
    }
    // The selection, or at a collapsed cursor the link around it.
    fn lrange(&self) -> (usize, usize) {
        let d = &self.d;
        let (mut a, mut b) = (d.s, d.e);
        if a == b && a > 0 && d.t[a - 1].l.is_some() {
            let l = &d.t[a - 1].l;
            a -= 1;
            while a > 0 && same(&d.t[a - 1].l, l) { a -= 1 }
            while b < d.t.len() && same(&d.t[b].l, l) { b += 1 }
        }
        (a, b)
    }
    fn set_link(&mut self, l: Option<Arc<Link>>) {
        let (a, b) = self.lrange();
        self.save();
        for u in &mut self.d.t[a..b] { if u.c != 10 { u.l = l.clone() } }
    }
    fn cur_link(&self) -> Option<Arc<Link>> {
        let (a, b) = self.lrange();
        let t = &self.d.t[a..b];
        if !t.is_empty() && t.iter().all(|u| u.l.is_some()) { t[0].l.clone() } else { None }
    }
    fn sugg(&self) -> Option<(String, String, usize, usize)> {
        let d = &self.d;
        let mut a = d.s;
        while d.s == d.e && a > 0 && !matches!(d.t[a - 1].c, 32 | 10) && d.t[a - 1].l.is_none() { a -= 1 }
        let w = text(&d.t[a..d.s]);
        if self.pats.contains(&w) { Some((w, String::new(), a, d.s)) }
        else if w.starts_with(['@', '#', '/']) { Some((w[..1].into(), w[1..].into(), a, d.s)) } else { None }
    }
    fn html(&self, md: bool, msg: bool) -> String {
        let ps: Vec<_> = self.paras().into_iter().map(|(k, dp, a, b)| (k, dp, runs(&self.d.t[a..b]).iter().map(|r| {
            let t = text(r);
            tags(r[0].f, &r[0].l, md, msg, false) + &if md { t } else { esc(&t) } + &tags(r[0].f, &r[0].l, md, msg, true)
        }).collect::<String>())).collect();
        if !md { return blocks(&ps) }
        let (mut o, mut code) = (vec![], false);
        for (k, dp, x) in ps {
            if (k == 4) != code { o.push("```".to_string()); code = k == 4 }
            o.push(match k { 1 => "    ".repeat(dp) + "1. ", 2 => "    ".repeat(dp) + "- ", 3 => "> ".into(), _ => String::new() } + &x);
        }
        if code { o.push("```".into()) }
        o.join("\n")
    }
    // The HTML with "{" and "}" around the selection and "|" at the cursor.
    fn example(&self) -> String {
        let (mut m, s, e) = (M { d: self.d.clone(), ..Default::default() }, self.d.s, self.d.e);
        for (x, t) in if s < e { vec![(e, "}|"), (s, "{")] } else { vec![(s, "|")] } { m.type_in(x, x, t, None) }
        m.html(false, false)
    }
    fn tree(&self) -> String {
        let mut o = String::from("root\n");
        for (k, dp, a, b) in self.paras() {
            o += &format!("{:w$}{}\n", "", ["p", "ol li", "ul li", "blockquote", "pre"][k as usize], w = 2 + 2 * dp);
            for r in runs(&self.d.t[a..b]) {
                let mut w = 4 + 2 * dp;
                if let Some(l) = &r[0].l { o += &format!("{:w$}a \"{}\"\n", "", l.url); w += 2 }
                for x in 0..5 { if r[0].f & 1 << x != 0 { o += &format!("{:w$}{}\n", "", TAGS[x]); w += 2 } }
                o += &format!("{:w$}\"{}\"\n", "", text(r));
            }
        }
        o
    }
    fn state(&self, w: &mut W) { w.s(&self.html(false, false)).i(self.d.s).i(self.d.e); }
    fn upd(&self) -> RB {
        let mut w = W(vec![]);
        self.state(&mut w);
        match self.sugg() { Some((k, x, a, b)) => { w.0.push(1); w.s(&k).s(&x).i(a).i(b); } None => w.0.push(0) }
        rb(w.0)
    }
    fn set_html(&mut self, h: &str) -> Result<RB, String> {
        let d = parse(h)?;
        self.save();
        self.d = d;
        (self.d.s, self.d.e) = (self.d.t.len(), self.d.t.len());
        Ok(self.upd())
    }
}

type H = Arc<Mutex<M>>;
fn with<T: Default>(h: i64, st: *mut St, f: impl FnOnce(&mut M) -> Result<T, String>) -> T {
    // Each call receives its own handle and releases it when it returns.
    let h = unsafe { Box::from_raw(h as *mut H) };
    call(st, || f(&mut h.lock().unwrap_or_else(|e| e.into_inner())))
}

#[no_mangle]
pub extern "C" fn ffi_uniffi_wysiwyg_composer_rustbuffer_alloc(size: i64, st: *mut St) -> RB { call(st, || Ok(rb(vec![0; size as usize]))) }
#[no_mangle]
pub extern "C" fn ffi_uniffi_wysiwyg_composer_rustbuffer_free(b: RB, st: *mut St) { call(st, || Ok(drop(take(b)))) }
#[no_mangle]
pub extern "C" fn uniffi_uniffi_wysiwyg_composer_fn_func_new_composer_model(st: *mut St) -> i64 {
    call(st, || Ok(Box::into_raw(Box::new(H::default())) as i64))
}
#[no_mangle]
pub extern "C" fn uniffi_uniffi_wysiwyg_composer_fn_clone_composermodel(h: i64, st: *mut St) -> i64 {
    call(st, || Ok(Box::into_raw(Box::new(unsafe { &*(h as *const H) }.clone())) as i64))
}
#[no_mangle]
pub extern "C" fn uniffi_uniffi_wysiwyg_composer_fn_free_composermodel(h: i64, st: *mut St) { call(st, || Ok(drop(unsafe { Box::from_raw(h as *mut H) }))) }

macro_rules! methods {
    (update $($n:ident($m:ident $(, $a:ident: $t:ty)*) $b:block)*) => { methods!(RB, $($n($m $(, $a: $t)*) { $b; $m.upd() })*); };
    ($r:ty, $($n:ident($m:ident $(, $a:ident: $t:ty)*) $b:block)*) => { $(
        #[export_name = concat!("uniffi_uniffi_wysiwyg_composer_fn_method_composermodel_", stringify!($n))]
        pub extern "C" fn $n(h: i64, $($a: $t,)* st: *mut St) -> $r { with(h, st, move |$m: &mut M| Ok($b)) }
    )* };
}
methods! { update
    backspace(m) {
        let (a, b) = (m.d.s, m.d.e);
        if a < b { m.splice(a, b, vec![]) } else if a > 0 { m.splice(a - 1, a, vec![]) }
    }
    delete(m) {
        let (a, b) = (m.d.s, m.d.e);
        if a < b { m.splice(a, b, vec![]) } else if a < m.d.t.len() { m.splice(a, a + 1, vec![]) }
    }
    delete_in(m, a: u32, b: u32) { let (a, b) = m.rng(a as usize, b as usize); m.splice(a, b, vec![]) }
    bold(m) { m.fmt(1) }
    italic(m) { m.fmt(2) }
    underline(m) { m.fmt(4) }
    strike_through(m) { m.fmt(8) }
    inline_code(m) { m.fmt(16) }
    ordered_list(m) { m.block(1) }
    unordered_list(m) { m.block(2) }
    quote(m) { m.block(3) }
    code_block(m) { m.block(4) }
    indent(m) { m.indent(true) }
    unindent(m) { m.indent(false) }
    clear(m) { m.save(); m.d = Doc::default() }
    enter(m) { m.typed("\n", None) }
    insert_at_room_mention(m) { m.typed("@room", link(String::new(), vec![], true)) }
    insert_at_room_mention_at_suggestion(m, sg: RB) {
        let (a, b) = sug(sg);
        m.type_in(a, b, "@room", link(String::new(), vec![], true))
    }
    insert_mention(m, url: RB, tx: RB, at: RB) { m.typed(&s(tx), link(s(url), attrs(at), true)) }
    insert_mention_at_suggestion(m, url: RB, tx: RB, sg: RB, at: RB) {
        let (a, b) = sug(sg);
        m.type_in(a, b, &s(tx), link(s(url), attrs(at), true))
    }
    redo(m) { if let Some(d) = m.redo.pop() { m.undo.push(std::mem::replace(&mut m.d, d)) } }
    undo(m) { if let Some(d) = m.undo.pop() { m.redo.push(std::mem::replace(&mut m.d, d)) } }
    remove_links(m) { m.set_link(None) }
    replace_text(m, tx: RB) { m.typed(&s(tx), None) }
    replace_text_in(m, tx: RB, a: u32, b: u32) {
        let (a, b) = m.rng(a as usize, b as usize);
        m.type_in(a, b, &s(tx), None)
    }
    replace_text_suggestion(m, tx: RB, sg: RB, space: i8) {
        let (a, b) = sug(sg);
        m.type_in(a, b, &(s(tx) + if space != 0 { " " } else { "" }), None)
    }
    select(m, a: u32, b: u32) { (m.d.s, m.d.e) = m.rng(a as usize, b as usize); m.pend = 0 }
    set_link(m, url: RB, at: RB) { m.set_link(link(s(url), attrs(at), false)) }
    set_link_with_text(m, url: RB, tx: RB, at: RB) {
        m.typed(&s(tx), link(s(url), attrs(at), false))
    }
}
methods! { RB,
    action_states(m) {
        let (p0, p1) = (m.pi(m.d.s), m.pi(m.d.e));
        let blk = |k| m.d.p[p0..=p1].iter().all(|x| x.0 == k);
        let (r, dis) = (|b: bool| if b { 2 } else { 1 }, |b: bool| if b { 3 } else { 1 });
        let (k, dp) = m.d.p[p0];
        let v = [r(m.has(1)), r(m.has(2)), r(m.has(8)), r(m.has(4)), r(m.has(16)), r(m.cur_link().is_some()), dis(m.undo.is_empty()),
            dis(m.redo.is_empty()), r(blk(1)), r(blk(2)), dis(k != 1 && k != 2), dis(k != 1 && k != 2 || dp == 0), r(blk(4)), r(blk(3))];
        let mut w = W(vec![]);
        w.i(v.len());
        for (i, x) in v.iter().enumerate() { w.i(i + 1).i(*x); }
        rb(w.0)
    }
    get_content_as_html(m) { rb(m.html(false, false).into_bytes()) }
    get_content_as_markdown(m) { rb(m.html(true, false).into_bytes()) }
    get_content_as_message_html(m) { rb(m.html(false, true).into_bytes()) }
    get_content_as_message_markdown(m) { rb(m.html(true, true).into_bytes()) }
    get_content_as_plain_text(m) { rb(text(&m.d.t).into_bytes()) }
    to_example_format(m) { rb(m.example().into_bytes()) }
    to_tree(m) { rb(m.tree().into_bytes()) }
    get_current_dom_state(m) { let mut w = W(vec![]); m.state(&mut w); rb(w.0) }
    get_link_action(m) {
        let mut w = W(vec![]);
        if m.has(16) || m.d.p[m.pi(m.d.s)].0 == 4 { w.i(4); }
        else if let Some(l) = m.cur_link() { w.i(3).s(&l.url); }
        else { w.i(if m.d.s == m.d.e { 1 } else { 2 }); }
        rb(w.0)
    }
    get_mentions_state(m) {
        let (mut ids, mut room) = (vec![vec![], vec![], vec![]], false);
        for l in m.d.t.iter().filter_map(|u| u.l.as_ref()).filter(|l| l.mention) {
            if l.url.is_empty() { room = true }
            else if let Some(id) = l.url.split_once("#/").map(|x| x.1.to_string()) {
                if let Some(i) = id.chars().next().and_then(|c| "@!#".find(c)) { if !ids[i].contains(&id) { ids[i].push(id) } }
            }
        }
        let mut w = W(vec![]);
        for v in &ids { w.i(v.len()); for id in v { w.s(id); } }
        w.0.push(room as u8);
        rb(w.0)
    }
    set_content_from_html(m, h: RB) { m.set_html(&s(h))? }
    set_content_from_markdown(m, md: RB) { m.set_html(&md_html(&s(md)))? }
}
methods! { (),
    debug_panic(m) { let _ = m; panic!("debug panic") }
    set_custom_suggestion_patterns(m, ps: RB) {
        let mut r = R(take(ps), 0);
        let n = r.i();
        m.pats = (0..n).map(|_| r.s()).collect();
    }
}
