package gartario.app.kobo.browser

/**
 * ライブラリ画面を操作するJavaScript断片集。
 *
 *   - 書籍は `/rk/` リンクを持ち、内側に li を持たない li として数える。
 *   - 総数は「追加した書籍 (N)」の表示から読み取る（見つからなければ -1）。
 */
object LibraryScripts {

    /** 文書状態のJSON辞書を返す。 */
    val state: String = wrap(
        """
        var its = K.items();
        var first = its.length ? K.txt(its[0].querySelector('a[href*="/rk/"]')) : '';
        return JSON.stringify({ login: !!document.querySelector('input[type=password]'), count: its.length, total: K.total(), sig: first + '|' + its.length });
        """,
    )

    /** 「追加した書籍」タブへ切替え、表示件数を100件/ページへ設定する。 */
    val prepare: String = wrap(
        """
        var added = K.find(/^追加した書籍/), trial = K.find(/^立ち読み版/);
        if (added && trial && K.on(trial) && !K.on(added)) { K.press(added); return 'tab'; }
        var sels = document.querySelectorAll('select');
        for (var i = 0; i < sels.length; i++) {
            var s = sels[i], opt = null;
            for (var j = 0; j < s.options.length; j++) if (/^100\s*件/.test(K.txt(s.options[j]))) opt = s.options[j];
            if (opt) {
                if (s.value !== opt.value) {
                    s.value = opt.value;
                    s.dispatchEvent(new Event('input', { bubbles: true }));
                    s.dispatchEvent(new Event('change', { bubbles: true }));
                    return 'size';
                }
                break;
            }
        }
        return 'ready';
        """,
    )

    /** 現画面の書籍要素をouterHTML文字列のJSON配列で返す（ブリッジ渡し用の直列化）。 */
    val read: String = wrap(
        "return JSON.stringify(K.items().map(function (li) { return li.outerHTML; }));",
    )

    /**
     * 次のページへ1アクションだけ進める。
     * 現在のページ番号+1 の番号を優先し、無ければ「次へ」系の要素を押す。
     */
    val next: String = wrap(
        """
        var its = K.items();
        if (!its.length) return 'end';
        var last = its[its.length - 1];
        var after = function (e) { return !!(last.compareDocumentPosition(e) & Node.DOCUMENT_POSITION_FOLLOWING); };
        var cands = Array.prototype.filter.call(document.querySelectorAll('a,button,[role=button],li,span'), function (e) {
            return K.vis(e) && !K.inItem(e, its) && !e.closest('select');
        });
        var near = cands.filter(after);
        var pool = near.length ? near : cands;
        // ページ番号: いまのページの次の番号
        var nums = pool.filter(function (e) { return /^\d{1,3}$/.test(K.txt(e)); });
        var cur = null;
        for (var i = 0; i < nums.length; i++) if (K.on(nums[i])) { cur = parseInt(K.txt(nums[i]), 10); break; }
        if (cur === null) {
            for (var k = 0; k < nums.length; k++) {
                var n = nums[k];
                if (n.tagName !== 'A' && n.tagName !== 'BUTTON' && !n.querySelector('a,button') && !n.closest('a,button')) { cur = parseInt(K.txt(n), 10); break; }
            }
        }
        if (cur !== null) {
            for (var m = 0; m < nums.length; m++) {
                if (parseInt(K.txt(nums[m]), 10) === cur + 1 && !K.off(nums[m])) { K.press(nums[m]); return 'page'; }
            }
        }
        // 「次へ」
        for (var q = 0; q < pool.length; q++) {
            var e = pool[q], t = K.txt(e), label = (e.getAttribute('aria-label') || '') + ' ' + (e.getAttribute('title') || '');
            if ((/^(次へ|次のページ|次|›|＞|>|→)${'$'}/.test(t) || (t.length < 6 && /次|next/i.test(label))) && !K.off(e)) { K.press(e); return 'next'; }
        }
        return 'end';
        """,
    )

    /** 全スクリプト共通の断片辞書（即時関数で局所化、ページのスコープを汚さない）。 */
    private fun wrap(body: String): String =
        """
        (function(){
        var K = {
          txt: function (e) { return ((e && e.textContent) || '').replace(/\s+/g, ' ').trim(); },
          vis: function (e) { var r = e.getBoundingClientRect(); return r.width > 0 && r.height > 0; },
          cls: function (x) { return (x && typeof x.className === 'string') ? x.className : ''; },
          off: function (e) {
            if (e.disabled) return true;
            for (var x = e, i = 0; x && x.getAttribute && i < 3; i++, x = x.parentElement) {
              if (x.getAttribute('aria-disabled') === 'true' || /(^|[\s_-])(disabled|is-disabled)([\s_-]|${'$'})/i.test(K.cls(x))) return true;
            }
            return false;
          },
          on: function (e) {
            for (var x = e, i = 0; x && x.getAttribute && i < 2; i++, x = x.parentElement) {
              var c = x.getAttribute('aria-current');
              if ((c && c !== 'false') || x.getAttribute('aria-selected') === 'true' || x.getAttribute('aria-pressed') === 'true' ||
                  /(^|[\s_-])(current|active|selected|is-on|on)([\s_-]|${'$'})/i.test(K.cls(x))) return true;
            }
            return false;
          },
          items: function () {
            return Array.prototype.filter.call(document.querySelectorAll('li'), function (li) {
              return li.querySelector('a[href*="/rk/"]') && !li.querySelector('li');
            });
          },
          inItem: function (e, items) { var li = e.closest('li'); return !!li && items.indexOf(li) >= 0; },
          find: function (re) {
            var all = document.querySelectorAll('button,a,[role=tab],[role=button],li,span,div');
            for (var i = 0; i < all.length; i++) {
              var t = K.txt(all[i]);
              if (t.length < 30 && re.test(t) && !all[i].querySelector('button,a')) return all[i];
            }
            for (var j = 0; j < all.length; j++) { var u = K.txt(all[j]); if (u.length < 30 && re.test(u)) return all[j]; }
            return null;
          },
          total: function () {
            var b = K.find(/^追加した書籍\s*[(（]\s*[\d,]+\s*[)）]${'$'}/);
            var m = b && K.txt(b).match(/[(（]\s*([\d,]+)/);
            return m ? parseInt(m[1].replace(/,/g, ''), 10) : -1;
          },
          press: function (e) { var t = (e.tagName === 'A' || e.tagName === 'BUTTON') ? e : (e.querySelector('a,button') || e); t.click(); }
        };

        $body
        })()
        """.trimIndent()
}
